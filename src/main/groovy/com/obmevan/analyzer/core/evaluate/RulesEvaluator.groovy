/*
 * Evaluates a scanner's rules against the analysis. Custom rules replace the built-in rule of the
 * same key. A Groovy rule runs in the sandbox with every parsedConfiguration entry and
 * PROJECT_ROOT bound, inside a read-only SandboxGuard context on the project directory, and
 * returns a list of issues, each with path, line and description. A JavaScript rule goes through
 * JavaScriptRuleHelper. A rule that fails or is refused by the sandbox is logged and skipped.
 */
package com.obmevan.analyzer.core.evaluate

import com.obmevan.agent.job.util.security.GroovySandbox
import com.obmevan.agent.job.util.security.SandboxGuard
import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanResult
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class RulesEvaluator {

    private static final Logger LOGGER = LoggerFactory.getLogger(RulesEvaluator)

    Analysis analysis

    RulesEvaluator(Analysis analysis) {
        this.analysis = analysis
    }

    /**
     * Returns the findings grouped by file path.
     */
    Map<String, List<ScanResult>> evaluate(List<Rule> rules, Map<String, Rule> builtInRules) {
        Map<String, Rule> effective = new LinkedHashMap<>(builtInRules ?: [:])
        rules?.each { effective.put(it.ruleKey, it) }

        Map<String, List<ScanResult>> scanResults = [:]
        // The helper runs JavaScript rules and groups every finding, Groovy ones too, by file path.
        JavaScriptRuleHelper javaScriptRuleHelper = new JavaScriptRuleHelper(analysis, scanResults)
        effective.values().each { Rule rule ->
            if (!rule?.ruleDef) {
                return
            }
            try {
                if (rule.language == Rule.JAVASCRIPT) {
                    javaScriptRuleHelper.evaluate(rule)
                    return
                }
                evaluateGroovy(rule).each { issue ->
                    ScanResult scanResult = new ScanResult(rule, issue.line, issue.path, analysis.projectType)
                    scanResult.description = issue.description ?: issue.desc
                    javaScriptRuleHelper.addScanResults(scanResult.target, scanResult)
                }
            } catch (Exception e) {
                LOGGER.error("Rule ${rule.ruleKey} failed and was skipped", e)
            }
        }
        return scanResults
    }

    private List evaluateGroovy(Rule rule) {
        Binding binding = new Binding()
        analysis.parsedConfiguration.each { k, v -> binding.setVariable(k as String, v) }
        binding.setVariable('PROJECT_ROOT', analysis.projectDir)
        GroovyShell shell = GroovySandbox.createShell(binding)
        SandboxGuard.enter(analysis.projectDir, false)
        try {
            return (shell.evaluate(rule.ruleDef) ?: []) as List
        } finally {
            SandboxGuard.exit()
        }
    }
}
