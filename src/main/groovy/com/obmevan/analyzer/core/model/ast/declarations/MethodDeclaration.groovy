/*
 * Models a method in the syntax tree: return type, generic type parameters, parameters and body,
 * plus checks for constructors and generic methods. getChildren and toMap visit the parts in the
 * same order: return type, type parameters, parameters, body. A missing return type or body is
 * skipped. toMap adds to the base Declaration map and also writes a computed isConstructor flag.
 */
package com.obmevan.analyzer.core.model.ast.declarations

import com.obmevan.analyzer.core.model.ast.statements.BlockStatement
import com.obmevan.analyzer.core.model.ast.types.TypeParameter
import com.obmevan.analyzer.core.model.ast.types.TypeReference

/**
 * Represents method declarations.
 */
class MethodDeclaration extends Declaration {
    /**
     * Return type
     */
    TypeReference returnType
    
    /**
     * List of method parameters
     */
    List<ParameterDeclaration> parameters = []
    
    /**
     * List of type parameters for generic methods
     */
    List<TypeParameter> typeParameters = []
    
    /**
     * Method body
     */
    BlockStatement body
    
    /**
     * Determines if this method is a constructor
     */
    boolean isConstructor() {
        // A method counts as a constructor only when it has no return type and its name text
        // matches the name text of its parent.
        return returnType == null && name?.text == parent?.name?.text
    }
    
    /**
     * Determines if this method is generic
     */
    boolean isGeneric() {
        // Groovy truth makes a null or empty list false, so this is true only when there is at
        // least one type parameter.
        return typeParameters && !typeParameters.isEmpty()
    }
    
    @Override
    List getChildren() {
        def children = []
        if (returnType) children.add(returnType)
        children.addAll(typeParameters)
        children.addAll(parameters)
        if (body) children.add(body)
        return children
    }
    
    @Override
    Map<String, Object> toMap() {
        def map = super.toMap()
        if (returnType) map.returnType = returnType.toMap()
        if (typeParameters && !typeParameters.isEmpty()) {
            map.typeParameters = typeParameters.collect { it.toMap() }
        }
        if (parameters && !parameters.isEmpty()) {
            map.parameters = parameters.collect { it.toMap() }
        }
        if (body) map.body = body.toMap()
        map.isConstructor = isConstructor()
        return map
    }
    
    @Override
    String toString() {
        def params = parameters.collect { it.toString() }.join(", ")
        // With no return type, which includes constructors, the text starts with "void", giving
        // for example "void foo(a, b)" from the joined parameter strings.
        def type = returnType ?: "void"
        return "${type} ${simpleName}(${params})"
    }
}
