package com.obmevan.analyzer.core.model.ast.declarations

import com.obmevan.analyzer.core.model.ast.expressions.Expression
import com.obmevan.analyzer.core.model.ast.types.TypeReference

/**
 * Method, constructor or lambda parameter, with an optional default value.
 */
class ParameterDeclaration extends Declaration {
    TypeReference type
    Expression defaultValue

    @Override
    List getChildren() {
        def children = []
        if (type) children.add(type)
        if (defaultValue) children.add(defaultValue)
        return children
    }

    @Override
    Map<String, Object> toMap() {
        def map = super.toMap()
        if (type) map.type = type.toMap()
        if (defaultValue) map.defaultValue = defaultValue.toMap()
        return map
    }

    @Override
    String toString() {
        type ? "${type} ${simpleName}" : simpleName
    }
}
