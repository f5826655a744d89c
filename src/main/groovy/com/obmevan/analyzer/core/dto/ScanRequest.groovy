package com.obmevan.analyzer.core.dto

/**
 * What the caller hands a scanner: an optional project identifier script and shared data such as
 * the module key.
 */
class ScanRequest {
    String languageIdentifierScript
    Map<String, Object> sharedData = [:]
}
