package com.obmevan.analyzer.core.scanner.functionapp

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.evaluate.LanguageIdentifier
import com.obmevan.analyzer.core.evaluate.RulesEvaluator
import com.obmevan.analyzer.core.scanner.IZScanner
import com.obmevan.analyzer.core.utils.AnalyzerException
import com.obmevan.analyzer.core.utils.Generated

class IZFunctionAppScanner extends IZScanner {
    IZFunctionAppScanner(List<Rule> rules, ScanRequest scanRequest) {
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
            RulesEvaluator rulesEvaluator = new RulesEvaluator(analysis)
            def scanResults = rulesEvaluator.evaluate(rules, FunctionAppConstants.FUNCTION_APP_BUILT_IN_RULES)
            if (scanResults) {
                analysis.scanResults.putAll(scanResults)
            }
        } catch (Exception e) {
            throw new AnalyzerException("Error scanning project", e)
        }
        return analysis
    }

    Analysis getMetaData(File projectPath) {
        super.scanProject(projectPath)
        setProjectProperties(projectPath)
        return analysis
    }

    def init(File projectPath) {
        FunctionAppConfigurationParser functionAppConfigurationParser = new FunctionAppConfigurationParser(
                projectPath, analysis)
        return functionAppConfigurationParser.parse()
    }

    @Generated
    private void setProjectProperties(File projectPath) {
        if (!projectPath || !projectPath.exists() || !projectPath.isDirectory()) {
            return
        }
        final def canScan = LanguageIdentifier.canScan(projectPath, scanRequest, FunctionAppConstants.FUNCTION_APP_KEY,
                FunctionAppConstants.IDENTIFIER_SCRIPT)
        if (canScan.canScan) {
            analysis.projectType = FunctionAppConstants.FUNCTION_APP_KEY
            analysis.projectVersion = FunctionAppConstants.DEFAULT_PROJECT_VERSION
        }
    }
}
