package com.obmevan.analyzer.core.model.ast

import com.obmevan.analyzer.core.error.ParseError
import com.obmevan.analyzer.core.model.ast.declarations.Declaration
import com.obmevan.analyzer.core.model.ast.declarations.UsingDirective

/**
 * Root node of one parsed file: its using directives, top-level declarations and parse errors.
 */
class CompilationUnit extends AstNodeBase {
    String filePath
    List<UsingDirective> usingDirectives = []
    List<Declaration> declarations = []
    List<ParseError> errors = []

    boolean isSuccessful() {
        !errors.any { it.severity == ParseError.ErrorSeverity.ERROR }
    }

    int getErrorCount() {
        errors.count { it.severity == ParseError.ErrorSeverity.ERROR }
    }

    int getWarningCount() {
        errors.count { it.severity == ParseError.ErrorSeverity.WARNING }
    }

    @Override
    List getChildren() {
        def children = []
        children.addAll(usingDirectives)
        children.addAll(declarations)
        return children
    }

    @Override
    Map<String, Object> toMap() {
        def map = super.toMap()
        map.filePath = filePath
        if (usingDirectives) map.usingDirectives = usingDirectives.collect { it.toMap() }
        map.declarations = declarations.collect { it.toMap() }
        if (errors) map.errors = errors.collect { it.toMap() }
        return map
    }

    @Override
    String toString() {
        "CompilationUnit(${filePath}, ${declarations.size()} declarations, ${errorCount} errors)"
    }
}
