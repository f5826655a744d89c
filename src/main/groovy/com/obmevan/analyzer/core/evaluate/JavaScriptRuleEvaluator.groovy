/*
 * Runs a rule's JavaScript on GraalVM. Each parsedConfiguration entry that is plain data (maps,
 * lists, strings, numbers, booleans) is handed to the script as a JavaScript value of the same
 * name, and the rule itself as `rule`. The script has no host, file or network access; its last
 * expression is the list of issues, each with lineNo, target and description.
 */
package com.obmevan.analyzer.core.evaluate

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import org.graalvm.polyglot.Context
import org.graalvm.polyglot.Value

class JavaScriptRuleEvaluator {

    Map parsedConfiguration

    JavaScriptRuleEvaluator(Map parsedConfiguration) {
        this.parsedConfiguration = parsedConfiguration ?: [:]
    }

    /**
     * Evaluates rule.ruleDef and puts its issues into options under the evaluation id.
     */
    Map evaluateRule(Map rule, String id, Map options) {
        Context context = Context.newBuilder('js').option('engine.WarnInterpreterOnly', 'false').build()
        try {
            Value bindings = context.getBindings('js')
            Value parse = context.eval('js', 'JSON.parse')
            parsedConfiguration.each { k, v ->
                if (isPlainData(v)) {
                    bindings.putMember(k as String, parse.execute(JsonOutput.toJson(v)))
                }
            }
            bindings.putMember('rule', parse.execute(JsonOutput.toJson(rule)))
            Value result = context.eval('js', rule.ruleDef as String)
            Value json = context.eval('js', 'JSON.stringify').execute(result)
            options.put(id, json.isNull() ? [] : new JsonSlurper().parseText(json.asString()))
            return options
        } finally {
            context.close()
        }
    }

    private static boolean isPlainData(def value) {
        if (value == null || value instanceof CharSequence || value instanceof Number || value instanceof Boolean) {
            return true
        }
        if (value instanceof Map) {
            return value.every { k, v -> isPlainData(v) }
        }
        if (value instanceof List) {
            return value.every { isPlainData(it) }
        }
        return false
    }
}
