/*
 * Class declaration node whose text form shows '<anonymous>' when the name is null or empty.
 */
package com.obmevan.analyzer.core.model.ast.declarations

/**
 * Concrete class declaration
 */
class ClassDeclaration extends TypeDeclaration {

    @Override
    String toString() {
        return "class ${simpleName ?: '<anonymous>'}"
    }
}
