/*
 * Holds the per-file state of one transformation: its path, an error collector, a stack of symbol
 * scopes and a free-form metadata map. pushScope must run before addSymbol stores anything, and
 * lookups search from the innermost scope outward. Error queries delegate to the collector.
 */
package com.obmevan.analyzer.core.model.transform

import com.obmevan.analyzer.core.error.ErrorCollector

/**
 * Context for AST transformation from parse tree
 * Provides file information and error collection during transformation
 */
class TransformContext {
    String filePath
    ErrorCollector errorCollector
    
    // Stack of symbol scopes; the innermost scope is last
    List<Map<String, Object>> scopeStack = []
    
    Map<String, Object> metadata = [:]
    
    TransformContext(String filePath, ErrorCollector errorCollector = null) {
        this.filePath = filePath
        // A missing collector is replaced by a new one for the same file, so the error queries
        // never meet null.
        this.errorCollector = errorCollector ?: new ErrorCollector(filePath)
    }
    
    void pushScope() {
        scopeStack.add([:])
    }
    
    void popScope() {
        if (!scopeStack.isEmpty()) {
            // Popping an empty stack does nothing.
            scopeStack.removeLast()
        }
    }
    
    Map<String, Object> getCurrentScope() {
        return scopeStack.isEmpty() ? null : scopeStack.last()
    }
    
    void addSymbol(String name, def value) {
        // With no scope pushed the symbol is silently dropped; re-adding a name in one scope
        // replaces its value.
        currentScope?.put(name, value)
    }
    
    def lookupSymbol(String name) {
        // Searching innermost first lets inner scopes shadow outer ones; a null result can also
        // mean a stored null.
        for (int i = scopeStack.size() - 1; i >= 0; i--) {
            def scope = scopeStack[i]
            if (scope.containsKey(name)) {
                return scope[name]
            }
        }
        return null
    }
    
    boolean hasErrors() {
        return errorCollector.hasErrors()
    }
    
    int getErrorCount() {
        return errorCollector.errorCount
    }
}
