package com.obmevan.analyzer.core.dto

/**
 * One finding of a rule: the file and line it points at and its description.
 */
class ScanResult {
    Rule rule
    Integer lineNo
    String target
    String projectType
    String description

    ScanResult(Rule rule, def lineNo, def target, String projectType) {
        this.rule = rule
        this.lineNo = lineNo as Integer
        this.target = target as String
        this.projectType = projectType
    }

    @Override
    String toString() {
        "${rule?.ruleKey} ${target}:${lineNo} ${description ?: ''}"
    }
}
