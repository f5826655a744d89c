package com.obmevan.analyzer.core.scanner.ecs

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.evaluate.LanguageIdentifier
import com.obmevan.analyzer.core.evaluate.RulesEvaluator
import com.obmevan.analyzer.core.scanner.IZScanner
import com.obmevan.analyzer.core.utils.AnalyzerException
import com.obmevan.analyzer.core.utils.Generated

class IZEcsScanner extends IZScanner {

    IZEcsScanner(List<Rule> rules, ScanRequest scanRequest) {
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
            def scanResults = rulesEvaluator.evaluate(rules, EcsConstants.ECS_BUILT_IN_RULES)
            if (scanResults) {
                analysis.scanResults.putAll(scanResults)
            }
        } catch (Exception e) {
            throw new AnalyzerException('Error scanning project', e)
        }
        analysis
    }

    Analysis getMetaData(File projectPath) {
        super.scanProject(projectPath)
        setProjectProperties(projectPath)
        analysis
    }

    def init(File projectPath) {
        EcsConfigurationParser parser = new EcsConfigurationParser(projectPath, analysis)
        parser.parse()
    }

    @Generated
    private void setProjectProperties(File projectPath) {
        if (!projectPath || !projectPath.exists() || !projectPath.isDirectory()) {
            return
        }

        def canScan = LanguageIdentifier.canScan(projectPath, scanRequest, "ecs", EcsConstants.IDENTIFIER_SCRIPT)
        if (canScan.canScan) {
            analysis.projectType = EcsConstants.ECS_KEY
            analysis.projectVersion = EcsConstants.DEFAULT_PROJECT_VERSION
        }
    }
}
