package com.obmevan.analyzer.core.utils

/**
 * Thrown when a scan fails; wraps the cause.
 */
class AnalyzerException extends Exception {
    AnalyzerException(String message, Throwable cause) {
        super(message, cause)
    }
}
