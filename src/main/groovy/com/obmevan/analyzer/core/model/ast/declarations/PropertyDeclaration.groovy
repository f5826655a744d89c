package com.obmevan.analyzer.core.model.ast.declarations

import com.obmevan.analyzer.core.model.ast.expressions.Expression
import com.obmevan.analyzer.core.model.ast.types.TypeReference

/**
 * Property declaration with its type and optional initializer.
 */
class PropertyDeclaration extends Declaration {
    TypeReference type
    Expression initializer

    @Override
    List getChildren() {
        def children = []
        if (type) children.add(type)
        if (initializer) children.add(initializer)
        return children
    }

    @Override
    Map<String, Object> toMap() {
        def map = super.toMap()
        if (type) map.type = type.toMap()
        if (initializer) map.initializer = initializer.toMap()
        return map
    }

    @Override
    String toString() {
        "${type} ${simpleName}"
    }
}
