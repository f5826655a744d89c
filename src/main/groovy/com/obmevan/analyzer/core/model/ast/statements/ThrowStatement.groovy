/*
 * Models a throw whose only child is the thrown expression; when it is null, getChildren returns
 * an empty list and toMap omits the exception key.
 */
package com.obmevan.analyzer.core.model.ast.statements

import com.obmevan.analyzer.core.model.ast.expressions.Expression

class ThrowStatement extends Statement {
    Expression exception

    @Override
    List getChildren() {
        return exception ? [exception] : []
    }

    @Override
    Map<String, Object> toMap() {
        def map = super.toMap()
        if (exception) map.exception = exception.toMap()
        return map
    }

    @Override
    String toString() {
        "throw ${exception}"
    }
}
