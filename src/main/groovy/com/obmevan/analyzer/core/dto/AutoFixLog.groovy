package com.obmevan.analyzer.core.dto

/**
 * Record of one applied or previewed auto-fix.
 */
class AutoFixLog {
    String ruleKey
    String fileLocation
    Integer lineNumber
    boolean preview
    String code
}
