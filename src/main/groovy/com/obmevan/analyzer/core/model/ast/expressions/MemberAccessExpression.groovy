/*
 * Models a member access node whose only child is the target expression; the member name is held
 * as an identifier and serialized by its text alone.
 */
package com.obmevan.analyzer.core.model.ast.expressions

import com.obmevan.analyzer.core.model.ast.common.Identifier

/**
 * Represents member access (property access) expressions
 * Example: obj.property
 */
class MemberAccessExpression extends Expression {
    Expression target  // The object being accessed
    Identifier memberName
    boolean isNullConditional = false  // For the null-conditional operator (?.)
    
    @Override
    List getChildren() {
        return target ? [target] : []
    }
    
    @Override
    Map<String, Object> toMap() {
        def map = super.toMap()
        if (target) map.target = target.toMap()
        if (memberName) map.memberName = memberName.text
        if (isNullConditional) map.isNullConditional = true
        return map
    }
    
    @Override
    String toString() {
        def op = isNullConditional ? "?." : "."
        // Builds on the string forms of target and memberName, e.g. if they render as obj and name
        // with the null-conditional flag set, the result is "obj?.name".
        return "${target}${op}${memberName}"
    }
}
