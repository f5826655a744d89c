/*
 * Models a variable declaration with an optional declared type and initializer, exposing them as
 * child nodes for traversal and as nested maps for serialization.
 */
package com.obmevan.analyzer.core.model.ast.declarations

import com.obmevan.analyzer.core.model.ast.expressions.Expression
import com.obmevan.analyzer.core.model.ast.types.TypeReference

/**
 * 变量声明
 */
class VariableDeclaration extends Declaration {

    /** 类型 */
    TypeReference type

    /** 初始值表达式 */
    Expression initializer

    /** 是否隐式类型 (var) */
    boolean isImplicitlyTyped = false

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
        if (isImplicitlyTyped) map.isImplicitlyTyped = true
        return map
    }

    @Override
    String toString() {
        // Prints var whenever type is null, regardless of isImplicitlyTyped, so an explicit
        // declaration missing its type also renders as var.
        return "${type ?: 'var'} ${simpleName}"
    }
}
