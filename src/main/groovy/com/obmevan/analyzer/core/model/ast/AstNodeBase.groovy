package com.obmevan.analyzer.core.model.ast

import com.obmevan.analyzer.core.model.ast.common.Comment
import com.obmevan.analyzer.core.model.ast.common.SourceRange

/**
 * Base of the AST nodes: source position and text, parent link, attached comments, and the
 * default children, visiting and map form that subclasses extend.
 */
abstract class AstNodeBase implements AstNode {
    SourceRange sourceRange
    String sourceText
    AstNode parent
    List<Comment> comments = []

    /**
     * The documentation comment among the attached comments, if any.
     */
    Comment getDocumentation() {
        comments?.find { it.isDocumentation }
    }

    void setParentOnChild(AstNode child) {
        if (child instanceof AstNodeBase) {
            child.parent = this
        }
    }

    @Override
    List<AstNode> getChildren() {
        return []
    }

    /**
     * Visits this node, then its children in order.
     */
    @Override
    void accept(AstVisitor visitor) {
        visitor.visit(this)
        children.each { it?.accept(visitor) }
    }

    @Override
    Map<String, Object> toMap() {
        def map = [nodeType: getClass().simpleName]
        if (sourceRange) map.sourceRange = sourceRange.toMap()
        return map
    }
}
