/*
 * Models a parenthesized expression that holds one inner Expression, exposed as its only child, a
 * nested map entry and bracketed text.
 */
package com.obmevan.analyzer.core.model.ast.expressions

class ParenthesizedExpression extends Expression {
    Expression expression

    @Override
    List getChildren() {
        def children = []
        if (expression) children.add(expression)
        return children
    }

    @Override
    Map<String, Object> toMap() {
        def map = super.toMap()
        // An unset inner expression adds no key to the map.
        if (expression) {
            map.expression = expression.toMap()
        }
        return map
    }

    @Override
    String toString() {
        return "(${expression})"
    }
}
