/*
 * Wraps another type reference to mark it nullable. It renders the wrapped name with a trailing
 * question mark and takes value-type status from the wrapped type.
 */
package com.obmevan.analyzer.core.model.ast.types

/**
 * Nullable type (C#, Kotlin style: String?)
 */
class NullableType extends TypeReference {
    TypeReference underlyingType
    
    NullableType(TypeReference underlyingType) {
        this.underlyingType = underlyingType
        setParentOnChild(underlyingType)
    }
    
    @Override
    String getFullyQualifiedName() {
        // The marker is appended unconditionally, so an underlying String gives 'String?' and
        // wrapping a NullableType again gives 'String??'.
        return "${underlyingType.fullyQualifiedName}?"
    }
    
    @Override
    boolean isNullable() { return true }
    
    @Override
    boolean isValueType() {
        // Nullable value types are still value types (but nullable)
        return underlyingType.isValueType()
    }
    
    @Override
    List getChildren() {
        return [underlyingType]
    }
    
    @Override
    Map<String, Object> toMap() {
        // Nests the wrapped type's full map under underlyingType.
        return super.toMap() + [
            underlyingType: underlyingType.toMap()
        ]
    }
    
    @Override
    String toString() {
        return fullyQualifiedName
    }
}
