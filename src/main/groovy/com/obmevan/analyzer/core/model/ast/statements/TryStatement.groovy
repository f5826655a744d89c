/*
 * Models a try statement as an AST node whose try block, catch clauses and finally block are read
 * back in source order by getChildren and serialized by toMap on top of the parent statement's
 * map. Absent parts are skipped in both. The nested CatchClause applies the same pattern to its
 * exception type, variable and body.
 */
package com.obmevan.analyzer.core.model.ast.statements

import com.obmevan.analyzer.core.model.ast.declarations.VariableDeclaration
import com.obmevan.analyzer.core.model.ast.types.TypeReference

/**
 * Try-catch-finally statement.
 */
class TryStatement extends Statement {
    /** Try block */
    BlockStatement tryBlock

    /** Catch clauses */
    List<CatchClause> catchClauses = []

    /** Finally block */
    BlockStatement finallyBlock

    @Override
    List getChildren() {
        def children = []
        // Groovy truth skips a null block, so children holds only the parts that are set.
        if (tryBlock) children.add(tryBlock)
        children.addAll(catchClauses)
        if (finallyBlock) children.add(finallyBlock)
        return children
    }

    @Override
    Map<String, Object> toMap() {
        def map = super.toMap()
        if (tryBlock) map.tryBlock = tryBlock.toMap()
        // With no catch clauses, the catchClauses key is left out of the map rather than written
        // as an empty list.
        if (catchClauses && !catchClauses.isEmpty()) {
            map.catchClauses = catchClauses.collect { it.toMap() }
        }
        if (finallyBlock) map.finallyBlock = finallyBlock.toMap()
        return map
    }

    @Override
    String toString() {
        // With a finally block set, this gives "try-catch-finally"; otherwise it gives
        // "try-catch", even when there are no catch clauses.
        return "try-catch${finallyBlock ? '-finally' : ''}"
    }

    /**
     * Catch clause.
     */
    static class CatchClause extends Statement {
        /** Exception type */
        TypeReference exceptionType

        /** Exception variable */
        VariableDeclaration exceptionVariable

        /** Catch body */
        BlockStatement body

        @Override
        List getChildren() {
            // Children follow declaration order: type, then variable, then body.
            def children = []
            if (exceptionType) children.add(exceptionType)
            if (exceptionVariable) children.add(exceptionVariable)
            if (body) children.add(body)
            return children
        }

        @Override
        Map<String, Object> toMap() {
            def map = super.toMap()
            if (exceptionType) map.exceptionType = exceptionType.toMap()
            if (exceptionVariable) map.exceptionVariable = exceptionVariable.toMap()
            if (body) map.body = body.toMap()
            return map
        }
    }
}
