/*
 * Runs one rule's JavaScript definition through a JavaScriptRuleEvaluator built from the
 * analysis's parsed configuration, then turns each reported issue into a ScanResult. Results are
 * added to the caller's scanResults map in place, grouped by target file path. The no-argument
 * constructor leaves every field null, so evaluate needs the two-argument constructor.
 */
package com.obmevan.analyzer.core.evaluate

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanResult
import org.graalvm.polyglot.Context

class JavaScriptRuleHelper {

    Map<String,List<ScanResult>> scanResults
    Analysis analysis
    Context context
    JavaScriptRuleEvaluator javaScriptRuleEvaluator

    JavaScriptRuleHelper(){
    }

    JavaScriptRuleHelper(Analysis analysis, Map<String,List<ScanResult>> scanResults){
        this.scanResults = scanResults
        this.analysis = analysis
        this.javaScriptRuleEvaluator = new JavaScriptRuleEvaluator(this.analysis.parsedConfiguration)
    }

    def evaluate(Rule rule){
        // Rules without a definition produce no results and return null.
        if (!rule.ruleDef){
            return null
        }
        // Rule data in the map form the evaluator expects
        def r = [:]
        r.id = rule.ruleKey
        r.ruleDef = rule.ruleDef
        r.severity = [id: rule.severity]
        r.category = [id: rule.ruleType]
        def issues = javaScriptRuleEvaluator.evaluateRule(r,"1001",[:])
        // The evaluator's result maps keys to lists of issues, each with a lineNo, a target and a
        // description; Groovy's each returns this map as the method's result.
        issues.each { k, v ->
            v.each {
                ScanResult scanResult = new ScanResult(rule, it.lineNo, it.target,this.analysis.projectType)
                scanResult.description = it.description
                addScanResults(it.target, scanResult)
            }
        }
    }

    def addScanResults(filePath, scanResult){
        // The list for a path is created on its first result, so later results for the same file
        // append to it.
        if (!this.scanResults.containsKey(filePath)){
            this.scanResults.put(filePath, [])
        }
        return this.scanResults.get(filePath).add(scanResult)
    }
}
