/*
 * Models a constructor call node with a type reference, positional arguments and named initializer
 * values. Children are ordered type, then arguments, then initializer values, and the serialized
 * map omits empty argument and initializer collections.
 */
package com.obmevan.analyzer.core.model.ast.expressions

import com.obmevan.analyzer.core.model.ast.types.TypeReference

/**
 * Represents object creation expressions
 * Example: new MyClass(), new List<int>()
 */
class ObjectCreationExpression extends Expression {
    TypeReference type
    List<Expression> arguments = []
    Map<String, Expression> initializers = [:]  // For object initializer expressions
    
    @Override
    List getChildren() {
        def children = []
        if (type) children.add(type)
        children.addAll(arguments)
        // Add initializer values but not keys (they're strings, not AstNodes)
        children.addAll(initializers.values())
        return children
    }
    
    @Override
    Map<String, Object> toMap() {
        def map = super.toMap()
        if (type) map.type = type.toMap()
        if (arguments && !arguments.isEmpty()) {
            map.arguments = arguments.collect { it.toMap() }
        }
        if (initializers && !initializers.isEmpty()) {
            // Keeps the initializer names as plain string keys and replaces each value with its
            // own map.
            map.initializers = initializers.collectEntries { k, v -> [k, v.toMap()] }
        }
        return map
    }
    
    @Override
    String toString() {
        def args = arguments.collect { it.toString() }.join(", ")
        // Initializers are left out, so the text shows only the type and the positional arguments.
        return "new ${type}(${args})"
    }
}
