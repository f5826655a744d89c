package com.obmevan.analyzer.core.model.ast

import com.obmevan.analyzer.core.model.ast.common.SourceRange

/**
 * Common contract of every node of the language-neutral AST.
 */
interface AstNode {

    SourceRange getSourceRange()

    AstNode getParent()

    List<AstNode> getChildren()

    void accept(AstVisitor visitor)

    Map<String, Object> toMap()
}
