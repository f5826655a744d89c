package com.obmevan.analyzer.core.scanner.codepipeline

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.evaluate.LanguageIdentifier
import com.obmevan.analyzer.core.evaluate.RulesEvaluator
import com.obmevan.analyzer.core.scanner.IZScanner
import com.obmevan.analyzer.core.utils.AnalyzerException
import com.obmevan.analyzer.core.utils.Generated

class IZCodePipelineScanner extends IZScanner {

    IZCodePipelineScanner(List<Rule> rules, ScanRequest scanRequest) {
        super(rules, scanRequest)
    }

    // Entry point: sets the project identity, parses the pipeline configuration and runs the rules.
    @Override
    @Generated
    Analysis scanProject(File projectPath) throws AnalyzerException {
        try {
            super.scanProject(projectPath)

            this.setProjectProperties(projectPath)
            // Invalid project: stop before parsing/evaluating.
            if (!this.analysis.isValidProject()) {
                return this.analysis
            }

            this.init(projectPath)

            RulesEvaluator rulesEvaluator = new RulesEvaluator(analysis)
            def scanResults = rulesEvaluator.evaluate(this.rules, CodePipelineConstants.CPL_BUILT_IN_RULES)
            if (scanResults) {
                analysis.scanResults.putAll(scanResults)
            }

        } catch (Exception e) {
            throw new AnalyzerException("Error scanning project", e)
        }
        return analysis
    }

    // Metadata only: set the project identity, run no rules.
    Analysis getMetaData(File projectPath) {
        super.scanProject(projectPath)
        this.setProjectProperties(projectPath)
        return analysis
    }

    // Sets the project type and version when the LanguageIdentifier detector accepts the directory.
    @Generated
    private void setProjectProperties(File projectPath) {
        if (!projectPath || !projectPath.exists() || !projectPath.isDirectory()) return
        def r = LanguageIdentifier.canScan(projectPath, this.scanRequest, 'codepipeline', CodePipelineConstants.IDENTIFIER_SCRIPT)
        if (r.canScan) {
            analysis.projectType = CodePipelineConstants.CODEPIPELINE_KEY
            analysis.projectVersion = CodePipelineConstants.DEFAULT_PROJECT_VERSION
        }
    }

    def init(File projectPath) {
        def parser = new CodePipelineConfigurationParser(projectPath, analysis)
        return parser.parse()
    }
}
