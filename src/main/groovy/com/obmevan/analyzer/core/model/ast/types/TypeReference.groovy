/*
 * Abstract base for AST type references that gives conservative defaults. Every classification
 * query answers false except isReferenceType, which is the negation of isValueType. Subclasses
 * must supply getFullyQualifiedName and override only the flags that apply to them.
 */
package com.obmevan.analyzer.core.model.ast.types

import com.obmevan.analyzer.core.model.ast.AstNodeBase

/**
 * Base class for type references in the AST.
 * Represents types, type arguments, and generic parameters.
 */
abstract class TypeReference extends AstNodeBase {
    /**
     * Get the fully qualified name of the type reference
     * @return The fully qualified name (e.g., "System.Int" or "MyNamespace.MyClass")
     */
    abstract String getFullyQualifiedName()

    /**
     * Check if this is a value type (struct, int, etc.)
     * @return True if it's a value type
     */
    boolean isValueType() {
        return false
    }

    /**
     * Check if this is a reference type (class, interface, etc.)
     * @return True if it's a reference type
     */
    boolean isReferenceType() {
        // The answer is derived, not stored, so a subclass that overrides only isValueType still
        // gets a consistent reference-type answer; every type is exactly one of the two.
        return !isValueType()
    }

    /**
     * Check if this is a nullable type
     * @return True if it's nullable
     */
    boolean isNullable() {
        return false
    }

    /**
     * Check if this is an array type
     * @return True if it's an array
     */
    boolean isArray() {
        return false
    }

    /**
     * Check if this is a generic type (with type parameters)
     * @return True if it's generic
     */
    boolean isGeneric() {
        return false
    }
}
