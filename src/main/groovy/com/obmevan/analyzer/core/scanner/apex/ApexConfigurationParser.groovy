/*
 * Parses a project's Apex sources into ANTLR parse trees and publishes them in the analysis's
 * parsedConfiguration map under APEX_CLASSES and APEX_TRIGGERS. The two-argument constructor must
 * run first: it puts the two lists into that map, so every entry parse adds later is reachable
 * there. parse runs the Apex identifier script through LanguageIdentifier to get the file lists,
 * then parses each class file and each trigger file. Each file becomes one map holding its tree,
 * absolute path, name, full source and source lines.
 */
package com.obmevan.analyzer.core.scanner.apex

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.evaluate.LanguageIdentifier
import com.obmevan.analyzer.core.parser.IZParser
import com.obmevan.analyzer.core.utils.Constants

import io.github.apexdevtools.apexparser.ApexLexer
import io.github.apexdevtools.apexparser.ApexParser

import org.antlr.v4.runtime.CharStreams
import org.antlr.v4.runtime.CommonTokenStream

class ApexConfigurationParser implements IZParser {
    List APEX_CLASSES = []
    List APEX_TRIGGERS = []

    File projectRoot
    Analysis analysis

    ApexConfigurationParser() {}

    ApexConfigurationParser(File projectRoot, Analysis analysis) {
        this.projectRoot = projectRoot
        this.analysis = analysis

        // The list objects are placed in the map before any parsing, so entries added by
        // parseClassFile and parseTriggerFile appear under these keys; the no-argument constructor
        // skips this and leaves analysis null.
        this.analysis.parsedConfiguration.put("APEX_CLASSES", APEX_CLASSES)
        this.analysis.parsedConfiguration.put("APEX_TRIGGERS", APEX_TRIGGERS)
    }

    @Override
    def parse() {
        parseProjectDir()
    }

    def parseProjectDir() {
        ScanRequest scanRequest = new ScanRequest()
        scanRequest.sharedData.put(Constants.FALCON_MODULE_KEY, this.analysis.parsedConfiguration.get(Constants.FALCON_MODULE_KEY))
        scanRequest.languageIdentifierScript = analysis.languageIdentifierScript
        def canScan = LanguageIdentifier.canScan(projectRoot,
                scanRequest,
                ApexConstants.APEX_KEY,
                ApexConstants.IDENTIFIER_SCRIPT
        )

        // Safe navigation makes a null result or missing list parse nothing instead of throwing;
        // class files are parsed before trigger files.
        canScan?.scanFiles?.srcFiles?.each { sourceFile ->
            parseClassFile(sourceFile)
        }

        canScan?.scanFiles?.triggerFiles?.each { sourceFile ->
            parseTriggerFile(sourceFile)
        }
    }

    private void parseClassFile(File sourceFile) {
        def src = sourceFile.text
        def stream = CharStreams.fromString(src)
        def lexer = new ApexLexer(stream)

        // Dropping the default listeners stops ANTLR printing syntax errors to the console; a
        // malformed file still yields a recovered tree rather than an exception.
        lexer.removeErrorListeners()
        def tokens = new CommonTokenStream(lexer)
        def parser = new ApexParser(tokens)
        parser.removeErrorListeners()
        def sourceLines = src.readLines()

        // compilationUnit is the entry rule for class files.
        this.APEX_CLASSES.add([parseTree: parser.compilationUnit(), filePath: sourceFile.absolutePath, fileName: sourceFile.name, sourceCode: src, sourceLines: sourceLines])
    }

    def parseTriggerFile(File sourceFile) {
        def src = sourceFile.text
        def stream = CharStreams.fromString(src)
        def lexer = new ApexLexer(stream)

        lexer.removeErrorListeners()
        def tokens = new CommonTokenStream(lexer)
        def parser = new ApexParser(tokens)
        parser.removeErrorListeners()
        // Trigger files use the triggerUnit entry rule instead of compilationUnit.
        def parseTree = parser.triggerUnit()

        this.APEX_TRIGGERS.add([parseTree: parseTree, filePath: sourceFile.absolutePath, fileName: sourceFile.name, sourceCode: src, sourceLines:
                src.readLines()])
    }

}
