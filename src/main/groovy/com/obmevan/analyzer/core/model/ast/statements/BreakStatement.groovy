/*
 * Models a break statement; its text form is the bare keyword.
 */
package com.obmevan.analyzer.core.model.ast.statements

/**
 * Represents a break statement that exits from loops or switch statements.
 */
class BreakStatement extends Statement {

    @Override
    String toString() {
        "break"
    }
}
