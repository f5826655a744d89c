/*
 * Finds the project's Java sources with a language identifier check and parses each file with
 * JavaParser, trying language levels from newest to oldest. Units that parse and are not generated
 * are stored as maps with source text, lines, paths, a test flag and the type solver under the
 * Java files key of the analysis. Config files go through SpringConfigParser into the resources
 * key. One combined type solver is shared by every parser and unit. Source roots inferred from
 * package declarations are added to it only after all files are read, so cross-file resolution
 * works once parse returns.
 */
package com.obmevan.analyzer.core.scanner.java

import com.github.javaparser.JavaParser
import com.github.javaparser.ParserConfiguration
import com.github.javaparser.ParserConfiguration.LanguageLevel
import com.github.javaparser.ast.CompilationUnit
import com.github.javaparser.symbolsolver.JavaSymbolSolver
import com.github.javaparser.symbolsolver.resolution.typesolvers.CombinedTypeSolver
import com.github.javaparser.symbolsolver.resolution.typesolvers.JavaParserTypeSolver
import com.github.javaparser.symbolsolver.resolution.typesolvers.ReflectionTypeSolver
import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.evaluate.LanguageIdentifier
import com.obmevan.analyzer.core.parser.IZParser
import com.obmevan.analyzer.core.utils.Constants
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class JavaConfigurationParser implements IZParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(JavaConfigurationParser)

    File projectRoot
    Analysis analysis

    // Non-preview language levels up to Java 25, newest first; each file is
    // parsed with the first level that accepts it.
    static final List<LanguageLevel> LEVELS = LanguageLevel.values().findAll {
        !it.name().endsWith("_PREVIEW") && it.ordinal() <= LanguageLevel.JAVA_25.ordinal()
    }.reverse().asImmutable()

    JavaConfigurationParser() {}

    JavaConfigurationParser(File projectRoot, Analysis analysis) {
        this.projectRoot = projectRoot
        this.analysis = analysis
        // Both keys start as empty lists, so readers get a list even if parse is never called or
        // finds no files.
        this.analysis.parsedConfiguration.put(JavaConstants.JAVA_FILES, [])
        this.analysis.parsedConfiguration.put(JavaConstants.JAVA_RESOURCES, [])
    }

    @Override
    def parse() {
        ScanRequest scanRequest = new ScanRequest()
        // Passes the module entry from the analysis into the request's shared data for the canScan
        // check.
        scanRequest.sharedData.put(Constants.FALCON_MODULE_KEY, analysis.parsedConfiguration.get(Constants.FALCON_MODULE_KEY))
        scanRequest.languageIdentifierScript = analysis.languageIdentifierScript
        def canScan = LanguageIdentifier.canScan(projectRoot, scanRequest, JavaConstants.JAVA_KEY, JavaConstants.IDENTIFIER_SCRIPT)
        // A null check result or a missing file list gives an empty list, so parse then stores
        // empty lists.
        List files = (canScan?.scanFiles?.srcFiles ?: []) as List

        // The true flag limits reflection lookup to JRE classes; project types come from the
        // source roots added later.
        CombinedTypeSolver typeSolver = new CombinedTypeSolver(new ReflectionTypeSolver(true))
        List parsers = LEVELS.collect { new JavaParser(configuration(it)
                .setSymbolResolver(new JavaSymbolSolver(typeSolver))) }

        // Source roots are collected while parsing and added to the type
        // solver once all files have been read.
        List units = []
        Set sourceRoots = new LinkedHashSet()
        for (File file : files) {
            String src = file.getText("UTF-8")
            // findResult returns the first non-null parse, so the newest level that accepts the
            // file wins; if every level fails, cu is null.
            CompilationUnit cu = parsers.findResult { parseOrNull(it, src) }
            if (cu == null) {
                LOGGER.warn("Skipping ${file.absolutePath}: not valid Java")
                continue
            }
            File root = sourceRoot(file, cu)
            if (root) sourceRoots.add(root)
            // Generated sources still contribute their source root for
            // resolution but are not analysed themselves
            if (JavaRules.isGenerated(cu, src)) continue
            String relative = projectRoot.toPath().relativize(file.toPath()).toString().replace("\\", "/")
            units.add([cu: cu, filePath: file.absolutePath, fileName: file.name, relativePath: relative,
                       sourceCode: src, sourceLines: src.readLines(),
                       isTest: JavaRules.isTestPath(relative), typeSolver: typeSolver])
        }
        // The LinkedHashSet drops duplicate roots, so each directory gets one source solver,
        // parsed at the Java 25 level.
        sourceRoots.each { typeSolver.add(new JavaParserTypeSolver(it.toPath(), configuration(LanguageLevel.JAVA_25))) }
        analysis.parsedConfiguration.put(JavaConstants.JAVA_FILES, units)

        analysis.parsedConfiguration.put(JavaConstants.JAVA_RESOURCES,
                SpringConfigParser.parseFiles(projectRoot, (canScan?.scanFiles?.configFiles ?: []) as List))
    }

    static ParserConfiguration configuration(LanguageLevel level) {
        return new ParserConfiguration()
                .setLanguageLevel(level).setAttributeComments(true)
    }

    private static CompilationUnit parseOrNull(JavaParser parser, String src) {
        def result = parser.parse(src)
        // Partial results from a failed parse are dropped; null tells the caller to try the next
        // level.
        return (result.isSuccessful() && result.result.isPresent()) ? result.result.get() : null
    }

    // Walks up from the file's directory, one directory per package segment;
    // returns null when the directory names do not match the declared package.
    static File sourceRoot(File file, CompilationUnit cu) {
        // For package com.acme in src/main/java/com/acme/A.java, the reversed parts acme and com
        // climb to src/main/java; the default package runs no steps and returns the file's own
        // directory.
        String pkg = cu.packageDeclaration.map { it.nameAsString }.orElse("")
        File dir = file.parentFile
        for (String part : pkg ? pkg.split("\\.").reverse() : []) {
            if (dir == null || dir.name != part) return null
            dir = dir.parentFile
        }
        return dir
    }
}
