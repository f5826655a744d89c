/*
 * Represents the base keyword as an expression, rendered as the text base.
 */
package com.obmevan.analyzer.core.model.ast.expressions

/**
 * base 关键字表达式
 */
class BaseExpression extends Expression {

    @Override
    String toString() {
        return "base"
    }
}
