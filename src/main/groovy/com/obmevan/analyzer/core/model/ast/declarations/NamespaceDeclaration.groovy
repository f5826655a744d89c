package com.obmevan.analyzer.core.model.ast.declarations

import com.obmevan.analyzer.core.model.ast.common.QualifiedName

/**
 * Namespace or package declaration holding nested declarations.
 */
class NamespaceDeclaration extends Declaration {
    QualifiedName qualifiedName
    List<Declaration> declarations = []

    @Override
    List getChildren() {
        declarations ?: []
    }

    @Override
    Map<String, Object> toMap() {
        def map = super.toMap()
        if (qualifiedName) map.qualifiedName = qualifiedName.fullName
        if (declarations) map.declarations = declarations.collect { it.toMap() }
        return map
    }

    @Override
    String toString() {
        "namespace ${qualifiedName ?: simpleName}"
    }
}
