package com.obmevan.analyzer.core.error

import com.obmevan.analyzer.core.model.ast.common.SourceRange

/**
 * One parse diagnostic: message, optional source range and code, and its severity.
 */
class ParseError {
    String message
    SourceRange location
    String errorCode
    ErrorSeverity severity

    static ParseError error(String message, SourceRange location, String errorCode = null) {
        new ParseError(message: message, location: location, errorCode: errorCode, severity: ErrorSeverity.ERROR)
    }

    static ParseError warning(String message, SourceRange location, String errorCode = null) {
        new ParseError(message: message, location: location, errorCode: errorCode, severity: ErrorSeverity.WARNING)
    }

    static ParseError info(String message, SourceRange location) {
        new ParseError(message: message, location: location, severity: ErrorSeverity.INFO)
    }

    Map<String, Object> toMap() {
        def map = [severity: severity.toString(), message: message]
        if (errorCode) map.errorCode = errorCode
        if (location) map.location = location.toMap()
        return map
    }

    @Override
    String toString() {
        "${severity}: ${message}" + (location ? " at ${location}" : '')
    }

    enum ErrorSeverity {
        ERROR, WARNING, INFO
    }
}
