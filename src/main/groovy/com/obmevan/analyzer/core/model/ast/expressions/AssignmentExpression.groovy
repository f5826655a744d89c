package com.obmevan.analyzer.core.model.ast.expressions

/**
 * Assignment such as x = y or x += y.
 */
class AssignmentExpression extends Expression {
    Expression left
    String operator = '='
    Expression right

    @Override
    List getChildren() {
        [left, right].findAll()
    }

    @Override
    Map<String, Object> toMap() {
        def map = super.toMap()
        if (left) map.left = left.toMap()
        map.operator = operator
        if (right) map.right = right.toMap()
        return map
    }

    @Override
    String toString() {
        "${left} ${operator} ${right}"
    }
}
