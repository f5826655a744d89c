package com.obmevan.analyzer.core.dto

/**
 * A scan rule: its key, script, severity and type, and the script language (groovy or
 * javascript).
 */
class Rule {
    static final String GROOVY = 'groovy'
    static final String JAVASCRIPT = 'javascript'

    String ruleKey
    String ruleDef
    String severity
    String ruleType
    String language = GROOVY
}
