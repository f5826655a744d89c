/*
 * Models a source comment as a leaf AST node with its kind, text and documentation flag, which
 * dispatches itself to a visitor and renders to source form or to a map built on the base node's
 * map.
 */
package com.obmevan.analyzer.core.model.ast.common

import com.obmevan.analyzer.core.model.ast.AstNode
import com.obmevan.analyzer.core.model.ast.AstNodeBase
import com.obmevan.analyzer.core.model.ast.AstVisitor

/**
 * Represents a source code comment.
 */
class Comment extends AstNodeBase {
    /**
     * The type of comment.
     */
    CommentType type
    
    /**
     * The text content of the comment, excluding delimiters.
     */
    String text
    
    /**
     * Whether this is a documentation comment.
     */
    boolean isDocumentation = false
    
    @Override
    List<AstNode> getChildren() {
        // Comments don't have child nodes
        return []
    }
    
    @Override
    void accept(AstVisitor visitor) {
        visitor.visit(this)
    }
    
    @Override
    Map<String, Object> toMap() {
        def map = super.toMap()
        map.type = type.toString()
        map.text = text
        // The flag key is written only when true, so a map without it means a non-documentation
        // comment.
        if (isDocumentation) {
            map.isDocumentation = true
        }
        return map
    }
    
    @Override
    String toString() {
        // Each known kind wraps the text in its own delimiters; any other value falls through to
        // the bare text.
        switch (type) {
            case CommentType.LINE:
                return "// $text"
            case CommentType.BLOCK:
                return "/* $text */"
            case CommentType.DOC:
                return "/// $text"
        }
        return text
    }
}
