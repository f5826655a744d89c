package com.obmevan.analyzer.core.model.ast.expressions

/**
 * Call of a method expression with its arguments.
 */
class MethodInvocationExpression extends Expression {
    Expression method
    List<Expression> arguments = []

    @Override
    List getChildren() {
        def children = []
        if (method) children.add(method)
        children.addAll(arguments)
        return children
    }

    @Override
    Map<String, Object> toMap() {
        def map = super.toMap()
        if (method) map.method = method.toMap()
        if (arguments) map.arguments = arguments.collect { it.toMap() }
        return map
    }

    @Override
    String toString() {
        "${method}(${arguments.join(', ')})"
    }
}
