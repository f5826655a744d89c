/*
 * Gathers parse diagnostics into one list, fed by ANTLR through syntaxError when this object is
 * registered as a parser or lexer error listener, and by analyzer code through the add methods.
 * Errors, warnings and notes all share the errors list, so hasErrors and the counts filter it by
 * severity. Only errors make hasErrors true. The filePath given at construction is attached only
 * to ranges built for ANTLR syntax errors; other callers supply their own ranges.
 */
package com.obmevan.analyzer.core.error

import com.obmevan.analyzer.core.model.ast.common.SourceLocation
import com.obmevan.analyzer.core.model.ast.common.SourceRange
import org.antlr.v4.runtime.BaseErrorListener
import org.antlr.v4.runtime.RecognitionException
import org.antlr.v4.runtime.Recognizer

/**
 * ErrorCollector - Collects parse errors, warnings and notes
 *
 * Extends ANTLR4's BaseErrorListener to capture syntax errors
 * and record them as ParseError entries
 */
class ErrorCollector extends BaseErrorListener {
    
    List<ParseError> errors = []
    String filePath
    
    ErrorCollector(String filePath = null) {
        this.filePath = filePath
    }
    
    /**
     * Override ANTLR error reporting method
     */
   
    void syntaxError(Recognizer<?, ?> recognizer, 
                   Object offendingSymbol, 
                   int line, 
                   int charPositionInLine, 
                   String msg, 
                   RecognitionException e) {
        // ANTLR reports a single point, so one location serves as both the start and the end of
        // the range.
        def location = new SourceLocation(line, charPositionInLine, -1)
        def range = new SourceRange(location, location, this.filePath)
        // The text is ANTLR's own message, tagged with a fixed SYNTAX_ERROR code so it can be told
        // apart from custom errors.
        def error = ParseError.error(msg, range, 'SYNTAX_ERROR')
        errors.add(error)
    }
    
    /**
     * Add custom error
     */
    void addError(String message, SourceRange location, String errorCode = null) {
        errors.add(ParseError.error(message, location, errorCode))
    }
    
    /**
     * Add warning
     */
    void addWarning(String message, SourceRange location, String errorCode = null) {
        errors.add(ParseError.warning(message, location, errorCode))
    }

    /**
     * Add informational note
     */
    void addInfo(String message, SourceRange location) {
        errors.add(ParseError.info(message, location))
    }
    
    /**
     * Check if any errors collected
     */
    boolean hasErrors() {
        // Warnings and info entries never count here, so a list holding only warnings still
        // returns false.
        return errors.any { it.severity == ParseError.ErrorSeverity.ERROR }
    }
    
    /**
     * Get error count
     */
    int getErrorCount() {
        // This getter also backs the errorCount property read by toString.
        errors.count { it.severity == ParseError.ErrorSeverity.ERROR }
    }
    
    /**
     * Get warning count
     */
    int getWarningCount() {
        errors.count { it.severity == ParseError.ErrorSeverity.WARNING }
    }
    
    /**
     * Clear all errors
     */
    void clear() {
        // This empties the list but keeps filePath, so the collector can be reused for the same
        // file.
        errors.clear()
    }
    
    @Override
    String toString() {
        return "ErrorCollector(${errorCount} errors, ${warningCount} warnings)"
    }
}
