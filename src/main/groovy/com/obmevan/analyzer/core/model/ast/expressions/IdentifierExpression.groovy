/*
 * Wraps an identifier as an expression node, built from an existing Identifier or a plain name
 * string.
 */
package com.obmevan.analyzer.core.model.ast.expressions

import com.obmevan.analyzer.core.model.ast.common.Identifier

/**
 * 标识符表达式 (变量名、参数名等)
 */
class IdentifierExpression extends Expression {

    /** 标识符 */
    Identifier identifier

    /** 有参构造函数 */
    IdentifierExpression(Identifier identifier) {
        this.identifier = identifier
    }

    /** 便捷构造函数 */
    IdentifierExpression(String name) {
        this.identifier = new Identifier(name)
    }

    @Override
    Map<String, Object> toMap() {
        def map = super.toMap()
        if (identifier) map.identifier = identifier.text
        return map
    }

    @Override
    String toString() {
        // Falls back to <unknown> when the identifier is missing or its text is null or empty.
        return identifier?.text ?: "<unknown>"
    }
}
