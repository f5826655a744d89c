/*
 * Wraps a single expression so it can stand where a statement is expected, forwarding it as the
 * only child and nesting its map.
 */
package com.obmevan.analyzer.core.model.ast.statements

import com.obmevan.analyzer.core.model.ast.expressions.Expression

/**
 * Represents a statement that consists of a single expression.
 * Example: method calls, assignments, increments
 */
class ExpressionStatement extends Statement {
    Expression expression

    @Override
    List getChildren() {
        // A null expression gives an empty child list.
        expression ? [expression] : []
    }

    @Override
    Map<String, Object> toMap() {
        def map = super.toMap()
        if (expression) {
            map.expression = expression.toMap()
        }
        map
    }

    /**
     * A null expression still renders, as the text null followed by the semicolon.
     */
    String toString() {
        "${expression};"
    }
}
