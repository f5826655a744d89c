/*
 * Models a brace-enclosed block as an ordered list of statements, exposing them as children and
 * nesting their maps under a statements key.
 */
package com.obmevan.analyzer.core.model.ast.statements

/**
 * Represents a block of statements enclosed in braces.
 * Contains a list of statements that are executed sequentially.
 */
class BlockStatement extends Statement {
    List<Statement> statements = []

    @Override
    List getChildren() {
        // Groovy truth turns a null list into an empty one, so callers can iterate without a null
        // check.
        statements ?: []
    }

    @Override
    Map<String, Object> toMap() {
        def map = super.toMap()
        // An empty or null list leaves the key out of the map entirely.
        if (statements && !statements.isEmpty()) {
            map.statements = statements.collect { it.toMap() }
        }
        map
    }

    String toString() {
        "{ ${statements.size()} statements }"
    }
}
