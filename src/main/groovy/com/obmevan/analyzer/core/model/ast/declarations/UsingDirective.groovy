/*
 * Models a using directive as an AST node holding an imported namespace, an optional alias and a
 * static flag, and renders it either as a map for serialization or as source-like text.
 */
package com.obmevan.analyzer.core.model.ast.declarations

import com.obmevan.analyzer.core.model.ast.AstNodeBase
import com.obmevan.analyzer.core.model.ast.common.Identifier
import com.obmevan.analyzer.core.model.ast.common.QualifiedName

/**
 * 引用指令 (using)
 */
class UsingDirective extends AstNodeBase {

    /** 命名空间 (如果是 using 命名空间) */
    QualifiedName namespace

    /** 别名 (如果是 using 别名 = 类型 或 using 别名 = 命名空间) */
    Identifier alias

    /** 引用类型 (静态引用) */
    boolean isStatic = false

    @Override
    Map<String, Object> toMap() {
        def map = super.toMap()
        if (namespace) map.namespace = namespace.toMap()
        if (alias) map.alias = alias.text
        // The key is written only when true, so readers must treat a missing isStatic as false.
        if (isStatic) map.isStatic = true
        return map
    }

    @Override
    String toString() {
        def result = "using "
        if (alias) {
            result += "${alias} = "
        }
        if (isStatic) {
            result += "static "
        }
        result += namespace
        return result
    }
}
