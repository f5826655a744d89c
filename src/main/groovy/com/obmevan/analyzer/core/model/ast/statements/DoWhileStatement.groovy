/*
 * Models a do-while loop with a body and a condition, either of which may be null, and exposes
 * only the parts that are present.
 */
package com.obmevan.analyzer.core.model.ast.statements

import com.obmevan.analyzer.core.model.ast.expressions.Expression

/**
 * Represents a do-while loop statement.
 * Executes the body at least once, then repeats while the condition is true.
 */
class DoWhileStatement extends Statement {
    Statement body
    Expression condition

    @Override
    List getChildren() {
        // Children follow source order, body before condition, and null parts are skipped, so the
        // list may hold zero, one or two items.
        def children = []
        if (body) children.add(body)
        if (condition) children.add(condition)
        children
    }

    @Override
    Map<String, Object> toMap() {
        def map = super.toMap()
        // Absent parts leave their key out of the map rather than storing null.
        if (body) {
            map.body = body.toMap()
        }
        if (condition) {
            map.condition = condition.toMap()
        }
        map
    }

    String toString() {
        "do-while"
    }
}
