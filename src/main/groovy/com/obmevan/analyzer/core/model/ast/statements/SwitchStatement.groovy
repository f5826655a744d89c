/*
 * Models a switch as an AST node: a subject expression plus ordered sections, each holding case
 * labels, a default flag and body statements. getChildren yields them in source order for
 * traversal (expression, then sections; within a section, labels then statements), and toMap nests
 * each child's own map.
 */
package com.obmevan.analyzer.core.model.ast.statements

import com.obmevan.analyzer.core.model.ast.expressions.Expression

class SwitchStatement extends Statement {
    Expression expression
    List<SwitchSection> sections = []

    @Override
    List getChildren() {
        def children = []
        if (expression) children.add(expression)
        children.addAll(sections)
        return children
    }

    @Override
    Map<String, Object> toMap() {
        def map = super.toMap()
        if (expression) map.expression = expression.toMap()
        // An empty or null list adds no key, so readers of the map must treat a missing sections
        // key as none.
        if (sections && !sections.isEmpty()) map.sections = sections.collect { it.toMap() }
        return map
    }

    @Override
    String toString() {
        return "switch"
    }

    static class SwitchSection extends Statement {
        List<Expression> labels = []
        boolean isDefault = false
        List<Statement> statements = []

        @Override
        List getChildren() {
            def children = []
            children.addAll(labels)
            children.addAll(statements)
            return children
        }

        @Override
        Map<String, Object> toMap() {
            def map = super.toMap()
            // Written only when true, so a non-default section carries no isDefault key.
            if (isDefault) map.isDefault = true
            if (labels && !labels.isEmpty()) map.labels = labels.collect { it.toMap() }
            if (statements && !statements.isEmpty()) map.statements = statements.collect { it.toMap() }
            return map
        }
    }
}
