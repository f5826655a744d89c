/*
 * Interface declaration node whose text form shows '<anonymous>' for a null or empty name.
 */
package com.obmevan.analyzer.core.model.ast.declarations

/**
 * Interface declaration
 */
class InterfaceDeclaration extends TypeDeclaration {

    @Override
    String toString() {
        return "interface ${simpleName ?: '<anonymous>'}"
    }
}
