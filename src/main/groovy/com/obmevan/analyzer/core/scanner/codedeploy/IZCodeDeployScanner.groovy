package com.obmevan.analyzer.core.scanner.codedeploy

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.evaluate.LanguageIdentifier
import com.obmevan.analyzer.core.evaluate.RulesEvaluator
import com.obmevan.analyzer.core.scanner.IZScanner
import com.obmevan.analyzer.core.utils.AnalyzerException
import com.obmevan.analyzer.core.utils.Generated

class IZCodeDeployScanner extends IZScanner {

    IZCodeDeployScanner(List<Rule> rules, ScanRequest scanRequest) {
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

            def scanResults = rulesEvaluator.evaluate(rules, CodeDeployConstants.CODEDEPLOY_BUILT_IN_RULES)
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
        CodeDeployConfigurationParser parser = new CodeDeployConfigurationParser(projectPath, analysis)
        parser.parse()
    }

    @Generated
    private void setProjectProperties(File projectPath) {
        if (!projectPath || !projectPath.exists() || !projectPath.isDirectory())
            return

        def canScan = LanguageIdentifier.canScan(projectPath, scanRequest, 'codedeploy', CodeDeployConstants.IDENTIFIER_SCRIPT)
        if (canScan.canScan) {
            analysis.projectType = CodeDeployConstants.CODEDEPLOY_KEY
            analysis.projectVersion = CodeDeployConstants.DEFAULT_PROJECT_VERSION
        }
    }
}
