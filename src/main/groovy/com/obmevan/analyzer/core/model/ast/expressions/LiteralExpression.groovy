package com.obmevan.analyzer.core.model.ast.expressions

/**
 * Literal value with its kind.
 */
class LiteralExpression extends Expression {
    def value
    LiteralType type

    LiteralExpression(Object value, LiteralType type) {
        this.value = value
        this.type = type
    }

    @Override
    Map<String, Object> toMap() {
        def map = super.toMap()
        map.value = value
        map.literalType = type?.toString()
        return map
    }

    @Override
    String toString() {
        type == LiteralType.STRING ? "\"${value}\"" : String.valueOf(value)
    }

    enum LiteralType {
        STRING, CHARACTER, INTEGER, DECIMAL, BOOLEAN, NULL
    }
}
