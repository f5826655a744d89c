/*
 * Models a for-each loop with a loop variable, the expression it iterates over and a body, any of
 * which may be null.
 */
package com.obmevan.analyzer.core.model.ast.statements

import com.obmevan.analyzer.core.model.ast.declarations.VariableDeclaration
import com.obmevan.analyzer.core.model.ast.expressions.Expression

/**
 * Represents a for-each loop statement.
 * Example: for (item in list) { ... } or for (String name : names) { ... }
 */
class ForEachStatement extends Statement {
    VariableDeclaration variable
    Expression iterable
    Statement body

    @Override
    List getChildren() {
        // Children follow source order, variable then iterable then body; for (String name :
        // names) gives the declaration, the names expression and the body, and null parts are
        // skipped.
        def children = []
        if (variable) children.add(variable)
        if (iterable) children.add(iterable)
        if (body) children.add(body)
        children
    }

    @Override
    Map<String, Object> toMap() {
        // Each part is nested as its own map only when present, so a missing part leaves its key
        // out instead of storing null.
        def map = super.toMap()
        if (variable) {
            map.variable = variable.toMap()
        }
        if (iterable) {
            map.iterable = iterable.toMap()
        }
        if (body) {
            map.body = body.toMap()
        }
        map
    }

    String toString() {
        "foreach"
    }
}
