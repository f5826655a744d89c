package com.obmevan.analyzer.core.model.ast.modifiers

/**
 * Declaration modifiers that ModifierSet holds.
 */
enum Modifier {
    PUBLIC, PRIVATE, PROTECTED, INTERNAL, STATIC, ABSTRACT, VIRTUAL, OVERRIDE, SEALED, FINAL,
    CONST, READONLY, ASYNC, VOLATILE, PARTIAL, EXTERN, UNSAFE, NEW
}
