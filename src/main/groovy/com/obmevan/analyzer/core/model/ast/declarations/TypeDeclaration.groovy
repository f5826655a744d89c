/*
 * Base class for declared types that adds base types, generic type parameters and member
 * declarations to the fields of Declaration. getChildren returns these in that order for tree
 * walks. toMap writes each non-empty list into the base map as a list of nested maps, so an empty
 * list leaves its key out entirely.
 */
package com.obmevan.analyzer.core.model.ast.declarations

import com.obmevan.analyzer.core.model.ast.types.TypeParameter
import com.obmevan.analyzer.core.model.ast.types.TypeReference

/**
 * Base class for type declarations.
 */
abstract class TypeDeclaration extends Declaration {
    /**
     * List of base types
     */
    List<TypeReference> baseTypes = []
    
    /**
     * List of type parameters for generics
     */
    List<TypeParameter> typeParameters = []
    
    /**
     * List of member declarations
     */
    List<Declaration> members = []
    
    /**
     * Determines if this type is generic
     */
    boolean isGeneric() {
        // Groovy truth treats a null or empty list as false, so this is true only when there is at
        // least one type parameter.
        return typeParameters && !typeParameters.isEmpty()
    }
    
    @Override
    List getChildren() {
        def children = []
        children.addAll(baseTypes)
        children.addAll(typeParameters)
        children.addAll(members)
        return children
    }
    
    @Override
    Map<String, Object> toMap() {
        def map = super.toMap()
        if (baseTypes && !baseTypes.isEmpty()) {
            map.baseTypes = baseTypes.collect { it.toMap() }
        }
        if (typeParameters && !typeParameters.isEmpty()) {
            map.typeParameters = typeParameters.collect { it.toMap() }
        }
        if (members && !members.isEmpty()) {
            map.members = members.collect { it.toMap() }
        }
        return map
    }
}
