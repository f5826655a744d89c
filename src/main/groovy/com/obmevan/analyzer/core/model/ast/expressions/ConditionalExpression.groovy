/*
 * Models the ternary operator as three sub-expressions, exposing them for traversal, serialization
 * and source-like printing.
 */
package com.obmevan.analyzer.core.model.ast.expressions

/**
 * 三元条件表达式 a ? b : c
 */
class ConditionalExpression extends Expression {

    /** 条件 */
    Expression condition

    /** 真值表达式 */
    Expression trueExpression

    /** 假值表达式 */
    Expression falseExpression

    @Override
    List getChildren() {
        // Children keep the order condition, true branch, false branch; null parts are skipped, so
        // the list can be shorter than three and an index alone no longer identifies the branch.
        def children = []
        if (condition) children.add(condition)
        if (trueExpression) children.add(trueExpression)
        if (falseExpression) children.add(falseExpression)
        return children
    }

    @Override
    Map<String, Object> toMap() {
        def map = super.toMap()
        if (condition) map.condition = condition.toMap()
        if (trueExpression) map.trueExpression = trueExpression.toMap()
        if (falseExpression) map.falseExpression = falseExpression.toMap()
        return map
    }

    @Override
    String toString() {
        return "${condition} ? ${trueExpression} : ${falseExpression}"
    }
}
