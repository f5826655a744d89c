package com.obmevan.analyzer.core.evaluate

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Rule
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertTrue

class RulesEvaluatorTest {

    @TempDir
    File tmp
    File root
    Analysis analysis
    String path

    @BeforeEach
    void setUp() {
        root = new File(tmp, 'project')
        root.mkdirs()
        path = new File(root, 'config.json').absolutePath
        analysis = new Analysis(projectType: 'test', projectDir: root)
        analysis.parsedConfiguration.put('DOCS', [[path: path, open: true, line: 3], [path: path, open: false, line: 7]])
    }

    private static Rule groovy(String key, String code) {
        new Rule(ruleKey: key, ruleDef: code, severity: 'HIGH', ruleType: 'VULNERABILITY')
    }

    private static Rule javascript(String key, String code) {
        new Rule(ruleKey: key, ruleDef: code, severity: 'HIGH', ruleType: 'VULNERABILITY', language: Rule.JAVASCRIPT)
    }

    @Test
    void groovyRulesFindIssuesAndCustomRulesReplaceBuiltIns() {
        def builtIn = [OPEN  : groovy('OPEN', "DOCS.findAll { it.open }.collect { [path: it.path, line: it.line, description: 'built-in'] }"),
                       CLOSED: groovy('CLOSED', "DOCS.findAll { !it.open }.collect { [path: it.path, line: it.line, desc: 'closed'] }")]
        def custom = [groovy('OPEN', "DOCS.findAll { it.open }.collect { [path: it.path, line: it.line, description: 'custom'] }")]

        def results = new RulesEvaluator(analysis).evaluate(custom, builtIn)

        assertEquals([path] as Set, results.keySet())
        assertEquals([['OPEN', 3, 'custom'], ['CLOSED', 7, 'closed']] as Set,
            results[path].collect { [it.rule.ruleKey, it.lineNo, it.description] } as Set)
        assertTrue(results[path].every { it.projectType == 'test' && it.target == path })
    }

    @Test
    void refusedAndFailingRulesAreSkippedAndTheScanGoesOn() {
        new File(root, '../secret.txt').text = 'secret'
        def rules = [groovy('ESCAPE', "new File(PROJECT_ROOT, '../secret.txt').text; [[path: 'x', line: 1]]"),
                     groovy('WRITE', "new File(PROJECT_ROOT, 'out.txt').text = 'x'; [[path: 'x', line: 1]]"),
                     groovy('RUNTIME', "Runtime.getRuntime().exec('id'); [[path: 'x', line: 1]]"),
                     groovy('BROKEN', "throw new IllegalStateException('boom')"),
                     javascript('JS_BROKEN', "throw new Error('boom')"),
                     groovy('GOOD', "[[path: DOCS[0].path, line: 1, description: 'ok']]")]

        def results = new RulesEvaluator(analysis).evaluate(rules, [:])

        assertEquals(['GOOD'], results.values().flatten()*.rule*.ruleKey)
        assertTrue(!new File(root, 'out.txt').exists())
    }

    @Test
    void javaScriptRulesSeeTheConfigurationAndReportIssues() {
        def rule = javascript('JS_OPEN', '''
            DOCS.filter(function (d) { return d.open; })
                .map(function (d) { return {lineNo: d.line, target: d.path, description: rule.id + ' is open'}; })
        ''')

        def results = new RulesEvaluator(analysis).evaluate([rule], [:])

        assertEquals(1, results[path].size())
        def result = results[path][0]
        assertEquals([3, path, 'JS_OPEN is open', 'test'], [result.lineNo, result.target, result.description, result.projectType])
    }

    @Test
    void javaScriptRulesHaveNoHostAccess() {
        def rules = [javascript('JAVA', "Java.type('java.lang.Runtime').getRuntime(); [{lineNo: 1, target: 'x'}]"),
                     javascript('FILE', "require('fs'); [{lineNo: 1, target: 'x'}]")]

        assertTrue(new RulesEvaluator(analysis).evaluate(rules, [:]).isEmpty())
    }
}
