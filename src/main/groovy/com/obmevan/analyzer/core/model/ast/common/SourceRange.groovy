/*
 * Immutable value giving a file path plus start and end locations, with text and map forms for
 * output.
 */
package com.obmevan.analyzer.core.model.ast.common

import groovy.transform.Immutable
import groovy.transform.KnownImmutable

/**
 * Represents a range of source code with start and end locations
 */
@Immutable
@KnownImmutable
class SourceRange {
    SourceLocation start
    SourceLocation end
    String filePath

    @Override
    String toString() {
        "${filePath}:${start} to ${end}"
    }

    /**
     * Calls toMap on both locations, so start and end must be set before this is used.
     */
    Map<String, Object> toMap() {
        [
            start: start.toMap(),
            end: end.toMap(),
            filePath: filePath
        ]
    }

    /**
     * Create a SourceRange from explicit start and end locations and a file path
     */
    static SourceRange from(SourceLocation start, SourceLocation end, String filePath) {
        // Relies on the constructor that @Immutable generates, whose arguments follow the property
        // order: start, end, filePath.
        new SourceRange(start, end, filePath)
    }
}
