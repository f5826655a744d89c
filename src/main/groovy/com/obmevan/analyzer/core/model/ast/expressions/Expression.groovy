/*
 * Abstract base for expression nodes, adding an inferred type and an optional constant value that
 * the shown subclasses include in their maps through super.toMap().
 */
package com.obmevan.analyzer.core.model.ast.expressions

import com.obmevan.analyzer.core.model.ast.AstNodeBase
import com.obmevan.analyzer.core.model.ast.types.TypeReference

/**
 * 表达式抽象基类
 */
abstract class Expression extends AstNodeBase {

    /** 推导出的类型 */
    TypeReference evaluatedType

    /** 常量值 (可选) */
    def constantValue

    /** 是否为常量 */
    boolean isConstant() {
        // Tests null rather than Groovy truth, so a constant 0 or false still counts as constant.
        return constantValue != null
    }

    @Override
    Map<String, Object> toMap() {
        def map = super.toMap()
        if (evaluatedType) map.evaluatedType = evaluatedType.toMap()
        if (constantValue != null) {
            map.constantValue = constantValue
            map.isConstant = true
        }
        return map
    }
}
