package com.obmevan.analyzer.core.dto

/**
 * Where to apply a fix: the file, the finding's line and rule, and whether it is only a preview.
 */
class FixRequest {
    String fileLocation
    Integer lineNumber
    boolean preview
    String ruleKey
}
