package com.obmevan.analyzer.core.scanner.elb

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.evaluate.LanguageIdentifier
import com.obmevan.analyzer.core.evaluate.RulesEvaluator
import com.obmevan.analyzer.core.scanner.IZScanner
import com.obmevan.analyzer.core.utils.AnalyzerException
import com.obmevan.analyzer.core.utils.Generated

class IZElbScanner extends IZScanner {
    IZElbScanner(List<Rule> rules, ScanRequest scanRequest) {
        super(rules, scanRequest)
    }

    @Override
    @Generated
    Analysis scanProject(File projectPath) throws AnalyzerException {
        try {
            super.scanProject(projectPath)

            // -- Language-specific additions --
            setProjectProperties(projectPath)

            if (!analysis.isValidProject()) {
                return analysis
            }
            // Parse the ELB documents of the project
            init(projectPath)

            RulesEvaluator rulesEvaluator = new RulesEvaluator(analysis)
            def scanResults = rulesEvaluator.evaluate(rules, ElbConstants.ELB_BUILT_IN_RULES)
            if (scanResults) {
                analysis.scanResults.putAll(scanResults)
            }
        } catch (Exception e) {
            throw new AnalyzerException('Error scanning project', e)
        }
        return analysis // Return the analysis
    }

    Analysis getMetaData(File projectPath) {
        super.scanProject(projectPath)
        setProjectProperties(projectPath)
        return analysis
    }

    def init(File projectPath) {
        ElbConfigurationParser parser = new ElbConfigurationParser(projectPath, analysis)
        return parser.parse()
    }

    @Generated
    private void setProjectProperties(File projectPath) {
        if (!projectPath || !projectPath.exists() || !projectPath.isDirectory()) {
            return
        }

        /* Mark the project as ELB when the identifier script accepts it */
        def canScan = LanguageIdentifier.canScan(projectPath, scanRequest, 'elb', ElbConstants.IDENTIFIER_SCRIPT)
        if (canScan.canScan) {
            analysis.projectType = ElbConstants.ELB_KEY
            analysis.projectVersion = ElbConstants.DEFAULT_PROJECT_VERSION
        }
    }
}
