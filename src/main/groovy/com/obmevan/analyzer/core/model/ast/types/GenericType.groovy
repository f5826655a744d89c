/*
 * Represents a type parameter by its bare name, with optional constraint types that serve as its
 * children and appear in its map form.
 */
package com.obmevan.analyzer.core.model.ast.types

/**
 * Generic type parameter
 */
class GenericType extends TypeReference {
    String name  // T, TKey, TValue, etc.
    List<TypeReference> constraints = []
    
    GenericType(String name) {
        this.name = name
    }
    
    @Override
    String getFullyQualifiedName() {
        return name
    }
    
    @Override
    List getChildren() {
        constraints ?: []
    }
    
    @Override
    Map<String, Object> toMap() {
        def map = super.toMap() + [
            name: name
        ]
        // The constraints key is left out when the list is null or empty, so the map of an
        // unconstrained parameter carries only the name.
        if (constraints && !constraints.isEmpty()) {
            map.constraints = constraints.collect { it.toMap() }
        }
        return map
    }
    
    @Override
    String toString() {
        return name
    }
}
