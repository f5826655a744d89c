package com.obmevan.analyzer.core.scanner.apex

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.evaluate.LanguageIdentifier
import com.obmevan.analyzer.core.evaluate.RulesEvaluator
import com.obmevan.analyzer.core.scanner.IZScanner
import com.obmevan.analyzer.core.utils.AnalyzerException
import com.obmevan.analyzer.core.utils.Generated

class IZApexScanner extends IZScanner {

    IZApexScanner(List<Rule> rules, ScanRequest scanRequest) {
        super(rules, scanRequest)
    }

    @Override
    @Generated
    Analysis scanProject(File projectPath) throws AnalyzerException {
        try {
            super.scanProject(projectPath)

            setProjectProperties(projectPath)

            if(!analysis.isValidProject()) {
                return analysis
            }

            // Initialize
            init(projectPath)

            // Evaluate
            RulesEvaluator rulesEvaluator = new RulesEvaluator(analysis)
            def scanResults = rulesEvaluator.evaluate(rules, ApexConstants.APEX_BUILT_IN_RULES)

            if(scanResults) {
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
        ApexConfigurationParser apexConfigurationParser = new ApexConfigurationParser(projectPath, analysis)
        return apexConfigurationParser.parse()
    }

    @Generated
    private void setProjectProperties(File projectPath) {
        if(!projectPath) {
            return
        }

        if(!projectPath.exists()) {
            return
        }

        if(!projectPath.isDirectory()) {
            return
        }

        analysis.projectDir = projectPath
        analysis.projectHandlerFile = projectPath

        def canScan = LanguageIdentifier.canScan(projectPath,
                scanRequest,
                ApexConstants.APEX_KEY,
                ApexConstants.IDENTIFIER_SCRIPT
        )

        if(canScan.canScan) {
            analysis.projectType = ApexConstants.APEX_KEY
            analysis.projectVersion = ApexConstants.DEFAULT_PROJECT_VERSION
        }
    }
}
