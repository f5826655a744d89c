package com.obmevan.analyzer.core.model.ast.common

import com.obmevan.analyzer.core.model.ast.AstNodeBase
import com.obmevan.analyzer.core.model.ast.expressions.Expression

/**
 * Annotation or attribute on a declaration, with its arguments.
 */
class Annotation extends AstNodeBase {
    QualifiedName name
    List<Expression> arguments = []

    @Override
    List getChildren() {
        arguments ?: []
    }

    @Override
    Map<String, Object> toMap() {
        def map = super.toMap()
        if (name) map.name = name.fullName
        if (arguments) map.arguments = arguments.collect { it.toMap() }
        return map
    }

    @Override
    String toString() {
        "@${name}" + (arguments ? "(${arguments.join(', ')})" : '')
    }
}
