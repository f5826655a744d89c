/*
 * Holds an immutable line, column and character offset that prints as readable text and serializes
 * to a map.
 */
package com.obmevan.analyzer.core.model.ast.common

import groovy.transform.Immutable

/**
 * Represents a location in the source code.
 */
@Immutable
class SourceLocation {
    /**
     * The line number.
     */
    int line
    
    /**
     * The column number.
     */
    int column
    
    /**
     * The character offset in the source file.
     */
    int offset
    
    @Override
    String toString() {
        // The offset is left out of this readable form but kept in the map from toMap.
        return "line $line, column $column"
    }
    
    /**
     * Converts the source location to a map for serialization.
     */
    Map<String, Object> toMap() {
        return [
            line: line,
            column: column,
            offset: offset
        ]
    }
}
