/*
 * Models a while loop as an AST node with a condition and a body. getChildren and toMap include
 * each of them only when it is set.
 */
package com.obmevan.analyzer.core.model.ast.statements

import com.obmevan.analyzer.core.model.ast.expressions.Expression

/**
 * While loop statement.
 */
class WhileStatement extends Statement {
    /** Loop condition */
    Expression condition

    /** Loop body */
    Statement body

    @Override
    List getChildren() {
        def children = []
        // The condition comes before the body, so a traversal meets them in source order.
        if (condition) children.add(condition)
        if (body) children.add(body)
        return children
    }

    @Override
    Map<String, Object> toMap() {
        def map = super.toMap()
        if (condition) map.condition = condition.toMap()
        if (body) map.body = body.toMap()
        return map
    }

    @Override
    String toString() {
        return "while"
    }
}
