/*
 * Runs one LanguageParser over many source files and gathers the resulting CompilationUnits into a
 * ParseResult, together with a file count and the elapsed wall-clock milliseconds. parseDirectory
 * walks a directory tree through findSourceFiles, keeping files whose extension is in the parser's
 * supported list, and turns each parse exception into a placeholder unit carrying a ParseError.
 * parseFiles, and parseFile through it, instead skip missing files and log and drop failures, so
 * their unit count can fall below fileCount. parseText parses in-memory code and catches nothing.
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
        files.eachWithIndex { file, index ->
            try {
                def compilationUnit = languageParser.parse(file)
                result.compilationUnits.add(compilationUnit)

            } catch (Exception e) {
                // Also include files with parse errors
                def errorUnit = new CompilationUnit()
                errorUnit.filePath = file.absolutePath
                // The 'PARSE_EXCEPTION' code marks a failure of the whole file, and keeping the
                // unit gives each discovered file exactly one entry in compilationUnits.
                errorUnit.errors.add(ParseError.error("Parse exception: ${e.message}", null, "PARSE_EXCEPTION"))
                result.compilationUnits.add(errorUnit)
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
        // Counts every requested file, including missing ones and ones that fail below, so it can
        // exceed compilationUnits.size().
        result.fileCount = files.size()

        files.eachWithIndex { file, index ->
            if (!file.exists()) {
                // Inside the closure, return only ends this iteration, acting like continue: a
                // missing file is skipped with no unit and no log entry.
                return
            }

            try {
                def compilationUnit = languageParser.parse(file)
                result.compilationUnits.add(compilationUnit)

            } catch (Exception e) {
                // Unlike parseDirectory, no placeholder unit is added, so apart from this log
                // entry the failed file vanishes from the result.
                LOGGER.error("Error getting compilation units", e)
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
        // A one-element list gives single files the same skip-and-log handling; a missing file
        // yields fileCount 1 with no units.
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

        def compilationUnit = languageParser.parse(sourceCode, fileName)
        result.compilationUnits.add(compilationUnit)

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
            } else if (file.isFile() && getFileExtension(file) in extensions) {
                // The in check compares against the parser's list as given, without lowercasing,
                // so 'Foo.CS' is skipped when the list holds only 'cs'.
                files.add(file)
            }
        }

        return files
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
