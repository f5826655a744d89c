package com.obmevan.analyzer.core.model.ast.statements

import com.obmevan.analyzer.core.model.ast.expressions.Expression

/**
 * if statement with its condition and branches; the else branch is optional.
 */
class IfStatement extends Statement {
    Expression condition
    Statement thenBranch
    Statement elseBranch

    @Override
    List getChildren() {
        [condition, thenBranch, elseBranch].findAll()
    }

    @Override
    Map<String, Object> toMap() {
        def map = super.toMap()
        if (condition) map.condition = condition.toMap()
        if (thenBranch) map.thenBranch = thenBranch.toMap()
        if (elseBranch) map.elseBranch = elseBranch.toMap()
        map
    }

    String toString() {
        "if"
    }
}
