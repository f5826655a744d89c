package com.obmevan.analyzer.core.model.ast.common

/**
 * Dotted name such as System.Collections.Generic, kept as its parts.
 */
class QualifiedName {
    List<String> parts = []

    QualifiedName(List<String> parts) {
        this.parts = parts
    }

    static QualifiedName parse(String name) {
        new QualifiedName(name ? name.split('\\.').collect { it.trim() } : [])
    }

    String getFullName() {
        parts.join('.')
    }

    String getSimpleName() {
        parts ? parts.last() : null
    }

    Map<String, Object> toMap() {
        [parts: parts, fullName: fullName]
    }

    @Override
    String toString() {
        fullName
    }
}
