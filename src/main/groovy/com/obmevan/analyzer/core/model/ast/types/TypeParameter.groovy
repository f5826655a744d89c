package com.obmevan.analyzer.core.model.ast.types

import com.obmevan.analyzer.core.model.ast.AstNodeBase

/**
 * Generic type parameter of a type or method declaration, with its constraints.
 */
class TypeParameter extends AstNodeBase {
    String name
    List<TypeReference> constraints = []

    @Override
    List getChildren() {
        constraints ?: []
    }

    @Override
    Map<String, Object> toMap() {
        def map = super.toMap()
        map.name = name
        if (constraints) map.constraints = constraints.collect { it.toMap() }
        return map
    }

    @Override
    String toString() {
        name
    }
}
