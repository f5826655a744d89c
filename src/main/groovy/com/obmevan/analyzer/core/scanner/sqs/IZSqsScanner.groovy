package com.obmevan.analyzer.core.scanner.sqs

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.evaluate.LanguageIdentifier
import com.obmevan.analyzer.core.evaluate.RulesEvaluator
import com.obmevan.analyzer.core.scanner.IZScanner
import com.obmevan.analyzer.core.utils.AnalyzerException
import com.obmevan.analyzer.core.utils.Generated

class IZSqsScanner extends IZScanner {

    IZSqsScanner(List<Rule> rules, ScanRequest scanRequest) {
        super(rules, scanRequest)
    }

    @Override
    @Generated
    Analysis scanProject(File projectPath) throws AnalyzerException {
        try {
            super.scanProject(projectPath)
            setProjectProperties(projectPath)

            if (!analysis.isValidProject()) {
                return analysis
            }
            init(projectPath)
            def rulesEvaluator = new RulesEvaluator(analysis)
            def scanResults = rulesEvaluator.evaluate(rules, SqsConstants.SQS_BUILT_IN_RULES)
            if (scanResults) {
                analysis.scanResults.putAll(scanResults)
            }
        } catch (Exception e) {
            throw new AnalyzerException('Error scanning project', e)
        }
        return analysis
    }

    /**
     * Parse the project only to obtain metadata (no rule evaluation).
     */
    Analysis getMetaData(File projectPath) {
        super.scanProject(projectPath)
        setProjectProperties(projectPath)
        return analysis
    }

    def init(File projectPath) {
        def parser = new SqsConfigurationParser(projectPath, analysis)
        parser.parse()
    }

    @Generated
    private void setProjectProperties(File projectPath) {
        if (!projectPath || !projectPath.exists() || !projectPath.isDirectory()) {
            return
        }
        def canScan = LanguageIdentifier.canScan(projectPath, scanRequest, 'sqs', SqsConstants.IDENTIFIER_SCRIPT)
        if (canScan.canScan) {
            analysis.projectType = SqsConstants.SQS_KEY
            analysis.projectVersion = SqsConstants.DEFAULT_PROJECT_VERSION
        }
    }
}
