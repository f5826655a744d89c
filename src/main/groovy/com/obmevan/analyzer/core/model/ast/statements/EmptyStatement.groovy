/*
 * Models a lone semicolon statement, rendered as the semicolon.
 */
package com.obmevan.analyzer.core.model.ast.statements

/**
 * Represents an empty statement (just a semicolon).
 */
class EmptyStatement extends Statement {

    @Override
    String toString() {
        ";"
    }
}
