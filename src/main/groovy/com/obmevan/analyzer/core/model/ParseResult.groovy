/*
 * Gathers the parse results of many files into one summary. Callers fill compilationUnits,
 * fileCount and parseTimeMs. Every total, filter and map is worked out again from the units on
 * each call, while fileCount is stored on its own.
 */
package com.obmevan.analyzer.core.model

import com.obmevan.analyzer.core.error.ParseError
import com.obmevan.analyzer.core.model.ast.CompilationUnit

/**
 * Результат парсинга множества файлов.
 */
class ParseResult {
    
    /**
     * Единицы компиляции (файлы).
     */
    List<CompilationUnit> compilationUnits = []
    
    /**
     * Количество обработанных файлов.
     */
    int fileCount = 0
    
    /**
     * Время выполнения парсинга в мс.
     */
    long parseTimeMs = 0
    
    /**
     * Проверка успешности парсинга.
     */
    boolean isSuccessful() {
        // An empty list counts as successful, because every returns true when there is nothing to
        // check.
        compilationUnits.every { it.isSuccessful() }
    }
    
    /**
     * Общее количество ошибок.
     */
    int getTotalErrors() {
        // sum returns null on an empty list, so the Elvis operator turns that into 0; units with 2
        // and 3 errors give 5.
        compilationUnits.sum { it.errorCount } ?: 0
    }
    
    /**
     * Общее количество предупреждений.
     */
    int getTotalWarnings() {
        compilationUnits.sum { it.warningCount } ?: 0
    }
    
    /**
     * Общее количество деклараций.
     */
    int getTotalDeclarations() {
        compilationUnits.sum { it.declarations.size() } ?: 0
    }
    
    /**
     * Все файлы с ошибками.
     */
    List<CompilationUnit> getFilesWithErrors() {
        // A unit counts as failed here exactly when its own isSuccessful returns false.
        compilationUnits.findAll { !it.isSuccessful() }
    }
    
    /**
     * Все ошибки из всех файлов.
     */
    List<ParseError> getAllErrors() {
        // collectMany joins each unit's error list into one flat list, keeping the order of the
        // units.
        compilationUnits.collectMany { it.errors }
    }
    
    @Override
    String toString() {
        "ParseResult(files: ${fileCount}, declarations: ${totalDeclarations}, errors: ${totalErrors}, warnings: ${totalWarnings})"
    }
    
    /**
     * Nested units go through their own toMap.
     */
    Map<String, Object> toMap() {
        [
            fileCount: fileCount,
            parseTimeMs: parseTimeMs,
            totalErrors: totalErrors,
            totalWarnings: totalWarnings,
            totalDeclarations: totalDeclarations,
            isSuccessful: isSuccessful(),
            compilationUnits: compilationUnits.collect { it.toMap() }
        ]
    }
}
