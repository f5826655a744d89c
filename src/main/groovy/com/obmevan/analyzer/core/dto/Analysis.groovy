package com.obmevan.analyzer.core.dto

/**
 * State of one scan: what the parsers put in parsedConfiguration for the rules, the findings
 * grouped by file path, and the detected project. A project is valid once detection has set its
 * type.
 */
class Analysis {
    Map<String, Object> parsedConfiguration = [:]
    Map<String, List<ScanResult>> scanResults = [:]
    String projectType
    String projectVersion
    File projectDir
    File projectHandlerFile
    String languageIdentifierScript

    boolean isValidProject() {
        projectType != null
    }
}
