/*
 * Gives TypeDeclaration a struct text form and prints a struct with no name as "<anonymous>".
 */
package com.obmevan.analyzer.core.model.ast.declarations

/**
 * Represents struct declarations.
 */
class StructDeclaration extends TypeDeclaration {
    @Override
    String toString() {
        def name = simpleName ?: "<anonymous>"
        return "struct ${name}"
    }
}
