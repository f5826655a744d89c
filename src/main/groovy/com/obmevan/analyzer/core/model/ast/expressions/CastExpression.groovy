/*
 * Models a cast of one expression to a target type, listing both as children and serializing each
 * as a nested map.
 */
package com.obmevan.analyzer.core.model.ast.expressions

import com.obmevan.analyzer.core.model.ast.types.TypeReference

/**
 * 类型转换
 */
class CastExpression extends Expression {

    /** 目标类型 */
    TypeReference targetType

    /** 被转换的表达式 */
    Expression expression

    @Override
    List getChildren() {
        // Children come in source order, target type first, so walkers see the type before the
        // operand.
        def children = []
        if (targetType) children.add(targetType)
        if (expression) children.add(expression)
        return children
    }

    @Override
    Map<String, Object> toMap() {
        def map = super.toMap()
        if (targetType) map.targetType = targetType.toMap()
        if (expression) map.expression = expression.toMap()
        return map
    }

    @Override
    String toString() {
        return "(${targetType})${expression}"
    }
}
