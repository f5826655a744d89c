/*
 * Field or property node that pairs a declared type with an optional initializer expression; both
 * are listed as child nodes and nested as maps in the serialized form.
 */
package com.obmevan.analyzer.core.model.ast.declarations

import com.obmevan.analyzer.core.model.ast.expressions.Expression
import com.obmevan.analyzer.core.model.ast.types.TypeReference

/**
 * Field declaration (fields and properties)
 */
class FieldDeclaration extends Declaration {

    TypeReference type
    Expression initializer

    List getChildren() {
        // The type comes before the initializer, and absent parts are skipped, so a bare field
        // yields an empty list.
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
