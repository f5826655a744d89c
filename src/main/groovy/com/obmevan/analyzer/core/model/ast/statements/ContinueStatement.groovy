/*
 * Models a continue statement; its text form is only the keyword continue.
 */
package com.obmevan.analyzer.core.model.ast.statements

/**
 * Represents a continue statement that skips to the next iteration of a loop.
 */
class ContinueStatement extends Statement {

    @Override
    String toString() {
        "continue"
    }
}
