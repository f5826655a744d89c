package com.obmevan.analyzer.core.model.ast.expressions

/**
 * Element access such as arr[i].
 */
class ArrayAccessExpression extends Expression {
    Expression array
    Expression index

    @Override
    List getChildren() {
        [array, index].findAll()
    }

    @Override
    Map<String, Object> toMap() {
        def map = super.toMap()
        if (array) map.array = array.toMap()
        if (index) map.index = index.toMap()
        return map
    }

    @Override
    String toString() {
        "${array}[${index}]"
    }
}
