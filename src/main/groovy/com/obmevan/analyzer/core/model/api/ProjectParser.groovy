/*
 * Runs one LanguageParser over many source files and gathers the resulting CompilationUnits into a
 * ParseResult, together with a file count and the elapsed wall-clock milliseconds. parseDirectory
 * walks a directory tree through findSourceFiles, keeping files whose extension is in the parser's
 * supported list, and turns each parse exception into a placeholder unit carrying a ParseError.
 * parseFiles, and parseFile through it, do the same for failures and missing files, so each
 * requested file has one unit. parseText parses in-memory code and catches nothing.
 */
package com.obmevan.analyzer.core.model.api

import com.obmevan.analyzer.core.error.ParseError
import com.obmevan.analyzer.core.model.ParseResult
import com.obmevan.analyzer.core.model.ast.CompilationUnit

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Project-level parser.
 * Responsible for batch parsing source files in a project.
 */
class ProjectParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProjectParser.class)

    /**
     * Fixed at construction; every method here, including the extension filter in findSourceFiles,
     * works through this one parser.
     */
    private final LanguageParser languageParser

    ProjectParser(LanguageParser languageParser) {
        this.languageParser = languageParser
    }

    /**
     * Parse entire project directory.
     *
     * @param projectDir project root directory
     * @param recursive recurse into subdirectories
     * @return ParseResult containing all parsed files
     */
    ParseResult parseDirectory(File projectDir, boolean recursive = true) {
        // Both checks run before timing starts, so a bad path throws at once and no partial result
        // is returned.
        if (!projectDir.exists()) {
            throw new FileNotFoundException("Directory not found: ${projectDir.absolutePath}")
        }

        if (!projectDir.isDirectory()) {
            throw new IllegalArgumentException("Not a directory: ${projectDir.absolutePath}")
        }

        def result = new ParseResult()
        // Timing starts before the directory scan, so parseTimeMs covers file discovery as well as
        // parsing.
        def startTime = System.currentTimeMillis()

        // Find all source files
        def files = findSourceFiles(projectDir, recursive)
        // Set from the files found before parsing; because failures below still add a unit, this
        // stays equal to compilationUnits.size().
        result.fileCount = files.size()

        // Parse each file
        files.each { file ->
            try {
                result.compilationUnits.add(languageParser.parse(file))

            } catch (Exception e) {
                // Also include files with parse errors, so each discovered file has exactly one
                // entry in compilationUnits.
                result.compilationUnits.add(errorUnit(file, "Parse exception: ${e.message}"))
            }
        }

        result.parseTimeMs = System.currentTimeMillis() - startTime

        return result
    }

    /**
     * Parse a list of files.
     *
     * @param files list of files to parse
     * @return ParseResult
     */
    ParseResult parseFiles(List<File> files) {
        def result = new ParseResult()
        def startTime = System.currentTimeMillis()
        // Counts every requested file; missing ones and ones that fail below get an error unit,
        // so this stays equal to compilationUnits.size().
        result.fileCount = files.size()

        files.each { file ->
            if (!file.exists()) {
                // Inside the closure, return only ends this iteration, acting like continue.
                result.compilationUnits.add(errorUnit(file, "File not found"))
                return
            }

            try {
                result.compilationUnits.add(languageParser.parse(file))

            } catch (Exception e) {
                LOGGER.error("Error getting compilation units", e)
                result.compilationUnits.add(errorUnit(file, "Parse exception: ${e.message}"))
            }
        }

        result.parseTimeMs = System.currentTimeMillis() - startTime

        return result
    }

    /**
     * Parse a single file.
     *
     * @param file file to parse
     * @return ParseResult containing one file
     */
    ParseResult parseFile(File file) {
        // A one-element list gives single files the same handling; a missing file yields one
        // error unit.
        return parseFiles([file])
    }

    /**
     * Parse source code text.
     *
     * @param sourceCode source code text
     * @param fileName optional file name
     * @return ParseResult containing one virtual file
     */
    ParseResult parseText(String sourceCode, String fileName = 'source.cs') {
        def result = new ParseResult()
        def startTime = System.currentTimeMillis()
        // Exactly one text is parsed; any exception from the parser call propagates to the caller,
        // since nothing here catches it.
        result.fileCount = 1

        result.compilationUnits.add(languageParser.parse(sourceCode, fileName))

        result.parseTimeMs = System.currentTimeMillis() - startTime

        return result
    }

    /**
     * Find all source files in directory.
     */
    private List<File> findSourceFiles(File directory, boolean recursive) {
        List<File> files = []
        def extensions = languageParser.supportedExtensions

        directory.eachFile { file ->
            if (file.isDirectory() && recursive) {
                // Subdirectories are entered only when recursive is true; otherwise they fall to
                // the else-if, where isFile() rejects them.
                files.addAll(findSourceFiles(file, recursive))
            } else if (file.isFile() && getFileExtension(file).toLowerCase() in extensions*.toLowerCase()) {
                // Like ParserFactory, extensions compare in lower case, so 'Foo.CS' matches 'cs'.
                files.add(file)
            }
        }

        return files
    }

    /**
     * A placeholder unit for a file that could not be parsed; the 'PARSE_EXCEPTION' code marks a
     * failure of the whole file.
     */
    private static CompilationUnit errorUnit(File file, String message) {
        def errorUnit = new CompilationUnit()
        errorUnit.filePath = file.absolutePath
        errorUnit.errors.add(ParseError.error(message, null, "PARSE_EXCEPTION"))
        return errorUnit
    }

    /**
     * Get file extension.
     */
    private String getFileExtension(File file) {
        def name = file.name
        def lastDot = name.lastIndexOf('.')
        // Same rule as ParserFactory: '.editorconfig' gives '' and 'a.b.cs' gives 'cs'.
        return (lastDot > 0) ? name.substring(lastDot + 1) : ''
    }

}
