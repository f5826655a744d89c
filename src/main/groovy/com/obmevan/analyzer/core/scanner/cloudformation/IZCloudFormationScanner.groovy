package com.obmevan.analyzer.core.scanner.cloudformation

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.evaluate.LanguageIdentifier
import com.obmevan.analyzer.core.evaluate.RulesEvaluator
import com.obmevan.analyzer.core.scanner.IZScanner
import com.obmevan.analyzer.core.utils.AnalyzerException
import com.obmevan.analyzer.core.utils.Generated

class IZCloudFormationScanner extends IZScanner {

    IZCloudFormationScanner(List<Rule> rules, ScanRequest scanRequest) {
        super(rules, scanRequest)
    }

    @Override
    @Generated
    Analysis scanProject(File projectPath) throws AnalyzerException {
        try {
            super.scanProject(projectPath)
            setProjectProperties(projectPath)
            // Exit early if not a valid project
            if (!analysis.isValidProject()) {
                return analysis
            }
            init(projectPath)
            RulesEvaluator rulesEvaluator = new RulesEvaluator(analysis)
            def scanResults = rulesEvaluator.evaluate(rules, CloudFormationConstants.CLOUDFORMATION_BUILT_IN_RULES)
            if (scanResults) analysis.scanResults.putAll(scanResults)
        } catch (Exception e) {
            throw new AnalyzerException("Error scanning project", e)
        }
        analysis
    }

    Analysis getMetaData(File projectPath) {
        super.scanProject(projectPath)
        setProjectProperties(projectPath)
        return analysis
    }

    def init(File projectPath) {
        def parser = new CloudFormationConfigurationParser(projectPath, analysis)
        return parser.parse()
    }

    @Generated
    private void setProjectProperties(File projectPath) {
        if (!projectPath || !projectPath.exists()) return
        def canScan = LanguageIdentifier.canScan(projectPath, scanRequest, "cfn", CloudFormationConstants.IDENTIFIER_SCRIPT)
        if (canScan.canScan) {
            analysis.projectType = CloudFormationConstants.CLOUDFORMATION_KEY
            analysis.projectVersion = CloudFormationConstants.DEFAULT_PROJECT_VERSION
        }
    }

}
