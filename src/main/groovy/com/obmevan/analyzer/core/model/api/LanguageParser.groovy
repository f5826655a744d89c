package com.obmevan.analyzer.core.model.api

import com.obmevan.analyzer.core.model.ast.CompilationUnit

/**
 * Language parser interface.
 * Responsible for parsing source code files into AST.
 */
interface LanguageParser {

    /**
     * Get the language name this parser supports.
     */
    String getLanguageName()

    /**
     * Get supported file extensions.
     */
    List<String> getSupportedExtensions()

    /**
     * Parse source file and generate AST.
     *
     * @param sourceFile source file
     * @return compilation unit (AST root node)
     */
    CompilationUnit parse(File sourceFile)

    /**
     * Parse source code text and generate AST.
     *
     * @param sourceCode source code text
     * @param fileName file name (for error reporting)
     * @return compilation unit (AST root node)
     */
    CompilationUnit parse(String sourceCode, String fileName)
}
