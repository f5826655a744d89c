/*
 * Wraps one immutable name string and exposes it as text, as a one-entry map and through a
 * validity check.
 */
package com.obmevan.analyzer.core.model.ast.common

import groovy.transform.Immutable

/**
 * Represents an identifier in the AST.
 */
@Immutable
class Identifier {
    /**
     * The identifier text.
     */
    String text
    
    @Override
    String toString() {
        return text
    }
    
    /**
     * Converts the identifier to a map for serialization.
     */
    Map<String, Object> toMap() {
        return [
            text: text
        ]
    }
    
    /**
     * Checks if this is a valid identifier.
     */
    boolean isValid() {
        // Null or empty text fails; matches() needs the whole string to fit, so "_x1" passes and
        // "1x" fails.
        return text && text.matches("[a-zA-Z_][a-zA-Z0-9_]*")
    }
}
