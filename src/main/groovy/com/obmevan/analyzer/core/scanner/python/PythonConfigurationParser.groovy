/*
 * Reads the Python sources that a language's identifier script lists as srcFiles and publishes
 * them under PYTHON_FILES in the analysis's parsedConfiguration, one map per file with its path,
 * name, source and lines. The caller sets languageKey and defaultScript before parse.
 */
package com.obmevan.analyzer.core.scanner.python

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.evaluate.LanguageIdentifier
import com.obmevan.analyzer.core.parser.IZParser
import com.obmevan.analyzer.core.utils.Constants

class PythonConfigurationParser implements IZParser {
    List PYTHON_FILES = []

    File projectRoot
    Analysis analysis
    String languageKey
    String defaultScript

    PythonConfigurationParser(File projectRoot, Analysis analysis) {
        this.projectRoot = projectRoot
        this.analysis = analysis
        this.analysis.parsedConfiguration.put("PYTHON_FILES", PYTHON_FILES)
    }

    @Override
    def parse() {
        ScanRequest scanRequest = new ScanRequest()
        scanRequest.sharedData.put(Constants.FALCON_MODULE_KEY, analysis.parsedConfiguration.get(Constants.FALCON_MODULE_KEY))
        scanRequest.languageIdentifierScript = analysis.languageIdentifierScript
        def canScan = LanguageIdentifier.canScan(projectRoot, scanRequest, languageKey, defaultScript)
        canScan?.scanFiles?.srcFiles?.each { File sourceFile ->
            String src = sourceFile.getText('UTF-8')
            PYTHON_FILES.add([filePath: sourceFile.absolutePath, fileName: sourceFile.name, sourceCode: src, sourceLines: src.readLines()])
        }
        return PYTHON_FILES
    }
}
