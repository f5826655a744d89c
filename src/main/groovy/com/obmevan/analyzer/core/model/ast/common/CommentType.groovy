package com.obmevan.analyzer.core.model.ast.common

/**
 * Kind of a source comment: line, block or documentation.
 */
enum CommentType {
    LINE, BLOCK, DOC
}
