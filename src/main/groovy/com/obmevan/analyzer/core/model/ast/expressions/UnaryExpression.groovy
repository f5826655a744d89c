package com.obmevan.analyzer.core.model.ast.expressions

/**
 * Operator applied to one operand, such as !x or -x.
 */
class UnaryExpression extends Expression {
    String operator
    Expression operand

    @Override
    List getChildren() {
        operand ? [operand] : []
    }

    @Override
    Map<String, Object> toMap() {
        def map = super.toMap()
        map.operator = operator
        if (operand) map.operand = operand.toMap()
        return map
    }

    @Override
    String toString() {
        "${operator}${operand}"
    }
}
