package com.obmevan.analyzer.core.scanner

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.utils.AnalyzerException
import com.obmevan.analyzer.core.utils.Constants

/**
 * Base of the scanners. Keeps the caller's rules and request and creates the analysis from the
 * request: its identifier script and its module key, which parsers pass on to detection.
 */
abstract class IZScanner {
    List<Rule> rules
    ScanRequest scanRequest
    Analysis analysis

    IZScanner(List<Rule> rules, ScanRequest scanRequest) {
        this.rules = rules ?: []
        this.scanRequest = scanRequest
        this.analysis = new Analysis()
        analysis.languageIdentifierScript = scanRequest?.languageIdentifierScript
        analysis.parsedConfiguration.put(Constants.FALCON_MODULE_KEY,
            scanRequest?.sharedData?.getOrDefault(Constants.FALCON_MODULE_KEY, Constants.FALCON_EYE_MODULE_KEY))
    }

    /**
     * Records the project directory; subclasses detect, parse and evaluate.
     */
    Analysis scanProject(File projectPath) throws AnalyzerException {
        analysis.projectDir = projectPath
        return analysis
    }
}
