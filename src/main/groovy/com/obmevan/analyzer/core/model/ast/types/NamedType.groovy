/*
 * Models a reference to a named type as a qualified name plus optional type arguments. The name,
 * the generic flag, the child list and the map form all treat a null or empty argument list as
 * non-generic.
 */
package com.obmevan.analyzer.core.model.ast.types

import com.obmevan.analyzer.core.model.ast.common.QualifiedName

/**
 * Reference to a named type (class, interface, enum)
 */
class NamedType extends TypeReference {
    QualifiedName name
    List<TypeReference> typeArguments = []  // For generics: List<String> -> typeArguments = [String]
    
    NamedType(QualifiedName name) {
        this.name = name
    }
    
    NamedType(String simpleName) {
        // A simple name becomes a one-part qualified name.
        this.name = new QualifiedName([simpleName])
    }
    
    @Override
    String getFullyQualifiedName() {
        def base = name.toString()
        if (typeArguments && !typeArguments.isEmpty()) {
            // Each argument renders recursively, so List with the arguments String and Map<K, V>
            // gives 'List<String, Map<K, V>>'.
            def args = typeArguments.collect { it.fullyQualifiedName }.join(', ')
            return "${base}<${args}>"
        }
        return base
    }
    
    @Override
    boolean isGeneric() {
        return typeArguments && !typeArguments.isEmpty()
    }
    
    @Override
    List getChildren() {
        typeArguments ?: []
    }
    
    @Override
    Map<String, Object> toMap() {
        def map = super.toMap() + [
            name: name.toMap(),
            simpleName: name.simpleName
        ]
        // typeArguments is omitted for non-generic types, while simpleName is always present
        // beside the full name map.
        if (typeArguments && !typeArguments.isEmpty()) {
            map.typeArguments = typeArguments.collect { it.toMap() }
        }
        return map
    }
    
    @Override
    String toString() {
        return fullyQualifiedName
    }
}
