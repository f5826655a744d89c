/*
 * Models an arrow-function node with its parameters, a body node and an async flag; children list
 * the parameters before the body.
 */
package com.obmevan.analyzer.core.model.ast.expressions

import com.obmevan.analyzer.core.model.ast.AstNode
import com.obmevan.analyzer.core.model.ast.declarations.ParameterDeclaration
import com.obmevan.analyzer.core.model.ast.statements.BlockStatement

/**
 * Represents a lambda expression (arrow function)
 * Example: (x, y) => x + y
 */
class LambdaExpression extends Expression {
    List<ParameterDeclaration> parameters = []
    AstNode body
    boolean isAsync = false
    
    @Override
    List getChildren() {
        def children = []
        children.addAll(parameters)
        if (body) children.add(body)
        return children
    }
    
    @Override
    Map<String, Object> toMap() {
        def map = super.toMap()
        if (parameters && !parameters.isEmpty()) {
            map.parameters = parameters.collect { it.toMap() }
        }
        if (body) map.body = body.toMap()
        if (isAsync) map.isAsync = true
        
        // Determine if it's an expression body or block body
        map.isExpressionBody = !(body instanceof BlockStatement)
        
        // The map always carries isExpressionBody, which is true for any body that is not a
        // BlockStatement, including a missing body.
        return map
    }
    
    @Override
    String toString() {
        // Renders only the header and never the body, e.g. an async lambda with parameters whose
        // simpleName is x and y gives "async (x, y) => ...".
        def params = parameters.collect { it.simpleName }.join(", ")
        def async = isAsync ? "async " : ""
        return "${async}(${params}) => ..."
    }
}
