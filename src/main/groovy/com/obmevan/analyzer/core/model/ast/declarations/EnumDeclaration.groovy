package com.obmevan.analyzer.core.model.ast.declarations

/**
 * Enum type declaration; its values are held as members.
 */
class EnumDeclaration extends TypeDeclaration {

    @Override
    String toString() {
        return "enum ${simpleName}"
    }
}
