package com.obmevan.analyzer.core.model.ast.statements

import com.obmevan.analyzer.core.model.ast.AstNode
import com.obmevan.analyzer.core.model.ast.expressions.Expression

/**
 * Classic for loop: initializers, condition, updates and body.
 */
class ForStatement extends Statement {
    List<AstNode> initializers = []
    Expression condition
    List<Expression> updates = []
    Statement body

    @Override
    List getChildren() {
        def children = []
        children.addAll(initializers)
        if (condition) children.add(condition)
        children.addAll(updates)
        if (body) children.add(body)
        children
    }

    @Override
    Map<String, Object> toMap() {
        def map = super.toMap()
        if (initializers) map.initializers = initializers.collect { it.toMap() }
        if (condition) map.condition = condition.toMap()
        if (updates) map.updates = updates.collect { it.toMap() }
        if (body) map.body = body.toMap()
        map
    }

    String toString() {
        "for"
    }
}
