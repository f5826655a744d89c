package com.obmevan.analyzer.core.dto

/**
 * An auto-fix: the Groovy code that edits the file.
 */
class Fix {
    String code
}
