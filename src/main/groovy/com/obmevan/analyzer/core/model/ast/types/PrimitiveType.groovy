/*
 * Models a built-in type by its name string alone. The name serves as the fully qualified name,
 * the string form and the only basis of equality and hashing, so two instances named "int" are
 * interchangeable as map keys. isValueType tests membership in a fixed set of numeric, bool and
 * char names, and toMap adds the name and that flag to the base node map.
 */
package com.obmevan.analyzer.core.model.ast.types

/**
 * Represents a primitive/built-in type (int, string, bool, etc.)
 */
class PrimitiveType extends TypeReference {
    /**
     * Primitive type name (int, long, string, bool, etc.)
     */
    String name

    // Common primitive types
    static final String INT = "int"
    static final String LONG = "long"
    static final String SHORT = "short"
    static final String BYTE = "byte"
    static final String FLOAT = "float"
    static final String DOUBLE = "double"
    static final String BOOL = "bool"
    static final String CHAR = "char"
    static final String STRING = "string"
    static final String VOID = "void"
    static final String OBJECT = "object"

    PrimitiveType(String name) {
        this.name = name
    }

    @Override
    String getFullyQualifiedName() {
        // Primitives don't have namespaces
        return name
    }

    /**
     * Membership uses case-sensitive list equality, so "Int" or any unlisted name counts as not a
     * value type, and through the base class as a reference type.
     */
    @Override
    boolean isValueType() {
        // Numeric, bool and char types are value types; string, void and object are not
        return name in [INT, LONG, SHORT, BYTE, FLOAT, DOUBLE, BOOL, CHAR]
    }

    @Override
    Map<String, Object> toMap() {
        // Groovy map addition builds a new map in which these entries replace base entries that
        // have the same key.
        return super.toMap() + [
            name: name,
            isValueType: isValueType()
        ]
    }

    @Override
    String toString() {
        return name
    }

    @Override
    boolean equals(Object o) {
        if (this.is(o)) return true
        // Only an exact PrimitiveType class match can be equal, so a subclass instance with the
        // same name is unequal.
        if (getClass() != o.class) return false

        PrimitiveType that = (PrimitiveType) o

        return name == that.name
    }

    @Override
    int hashCode() {
        return name.hashCode()
    }
}
