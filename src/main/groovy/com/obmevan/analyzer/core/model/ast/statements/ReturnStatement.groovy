package com.obmevan.analyzer.core.model.ast.statements

import com.obmevan.analyzer.core.model.ast.expressions.Expression

/**
 * return statement; the expression is null for a bare return.
 */
class ReturnStatement extends Statement {
    Expression expression

    @Override
    List getChildren() {
        expression ? [expression] : []
    }

    @Override
    Map<String, Object> toMap() {
        def map = super.toMap()
        if (expression) map.expression = expression.toMap()
        map
    }

    String toString() {
        expression ? "return ${expression}" : "return"
    }
}
