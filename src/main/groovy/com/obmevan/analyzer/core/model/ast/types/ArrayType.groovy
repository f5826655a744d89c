/*
 * Models an array type as an element type plus a dimension count, and builds its name by appending
 * one bracket pair per dimension to the element's qualified name.
 */
package com.obmevan.analyzer.core.model.ast.types

/**
 * Array type
 */
class ArrayType extends TypeReference {
    TypeReference elementType
    int dimensions = 1  // e.g., [] vs. [][] for arrays
    
    ArrayType(TypeReference elementType, int dimensions = 1) {
        this.elementType = elementType
        this.dimensions = dimensions
        setParentOnChild(elementType)
    }
    
    @Override
    String getFullyQualifiedName() {
        // Groovy string multiplication repeats the pair, so an element named int with dimensions 2
        // gives 'int[][]', and dimensions 0 gives no brackets.
        def brackets = '[]' * dimensions
        return "${elementType.fullyQualifiedName}${brackets}"
    }
    
    @Override
    boolean isArray() { return true }
    
    @Override
    boolean isReferenceType() { return true }
    
    @Override
    List getChildren() {
        return [elementType]
    }
    
    @Override
    Map<String, Object> toMap() {
        // Nests the element's own map, so nested types serialize recursively.
        return super.toMap() + [
            elementType: elementType.toMap(),
            dimensions: dimensions
        ]
    }
    
    @Override
    String toString() {
        return fullyQualifiedName
    }
}
