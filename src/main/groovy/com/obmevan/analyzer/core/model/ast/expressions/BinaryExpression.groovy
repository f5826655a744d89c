package com.obmevan.analyzer.core.model.ast.expressions

/**
 * Two operands joined by a binary operator.
 */
class BinaryExpression extends Expression {
    Expression left
    BinaryOperator operator
    Expression right

    @Override
    List getChildren() {
        [left, right].findAll()
    }

    @Override
    Map<String, Object> toMap() {
        def map = super.toMap()
        if (left) map.left = left.toMap()
        map.operator = operator?.toString()
        if (right) map.right = right.toMap()
        return map
    }

    @Override
    String toString() {
        "${left} ${operator} ${right}"
    }

    enum BinaryOperator {
        ADD('+'), SUBTRACT('-'), MULTIPLY('*'), DIVIDE('/'), MODULO('%'),
        EQUAL('=='), NOT_EQUAL('!='), LESS_THAN('<'), LESS_EQUAL('<='), GREATER_THAN('>'), GREATER_EQUAL('>='),
        LOGICAL_AND('&&'), LOGICAL_OR('||'), BITWISE_AND('&'), BITWISE_OR('|'), BITWISE_XOR('^'),
        LEFT_SHIFT('<<'), RIGHT_SHIFT('>>'), NULL_COALESCING('??')

        final String symbol

        BinaryOperator(String symbol) {
            this.symbol = symbol
        }

        @Override
        String toString() {
            symbol
        }
    }
}
