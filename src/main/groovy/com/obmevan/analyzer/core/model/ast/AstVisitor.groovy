package com.obmevan.analyzer.core.model.ast

/**
 * Visitor called once for each node that accepts it.
 */
interface AstVisitor {

    void visit(AstNode node)
}
