package com.obmevan.analyzer.core.scanner.secretsmanager

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.evaluate.LanguageIdentifier
import com.obmevan.analyzer.core.evaluate.RulesEvaluator
import com.obmevan.analyzer.core.scanner.IZScanner
import com.obmevan.analyzer.core.utils.AnalyzerException
import com.obmevan.analyzer.core.utils.Generated

/**
 * Scanner for AWS Secrets Manager documents ({@code secrets-*}). All documents are parsed into the
 * shared parsed configuration and every rule is then evaluated against it.
 */
class IZSecretsManagerScanner extends IZScanner {

    IZSecretsManagerScanner(List<Rule> rules, ScanRequest scanRequest) {
        super(rules, scanRequest)
    }

    @Override
    @Generated
    Analysis scanProject(File projectPath) throws AnalyzerException {
        try {
            super.scanProject(projectPath)
            setProjectProperties(projectPath)
            if (!this.analysis.isValidProject()) {
                return this.analysis
            }

            // Parse phase: loads every secrets-* document into the parsed configuration.
            init(projectPath)

            // Evaluate phase: runs the rules against the parsed configuration.
            RulesEvaluator rulesEvaluator = new RulesEvaluator(analysis)
            def scanResults = rulesEvaluator.evaluate(rules, SecretsManagerConstants.SECRETS_BUILT_IN_RULES)
            if (scanResults) {
                this.analysis.scanResults.putAll(scanResults)
            }
        } catch (Exception e) {
            throw new AnalyzerException("Error scanning project", e)
        }
        return this.analysis
    }

    // Metadata only — parse project info without evaluating rules.
    Analysis getMetaData(File projectPath) {
        super.scanProject(projectPath)
        this.setProjectProperties(projectPath)
        return this.analysis
    }

    def init(File projectPath) {
        SecretsManagerConfigurationParser parser = new SecretsManagerConfigurationParser(projectPath, this.analysis)
        return parser.parse()
    }

    @Generated
    private void setProjectProperties(File projectPath) {
        if (!projectPath || !projectPath.exists() || !projectPath.isDirectory()) return
        def canScan = LanguageIdentifier.canScan(projectPath, scanRequest, "secrets", SecretsManagerConstants.IDENTIFIER_SCRIPT)
        if (canScan.canScan) {
            this.analysis.projectType = SecretsManagerConstants.SECRETS_KEY
            this.analysis.projectVersion = SecretsManagerConstants.DEFAULT_PROJECT_VERSION
        }
    }
}
