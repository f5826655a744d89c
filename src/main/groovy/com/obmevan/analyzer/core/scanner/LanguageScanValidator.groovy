/*
 * Defines an abstract per-file check that subclasses implement to decide whether a file gets
 * scanned.
 */
package com.obmevan.analyzer.core.scanner

abstract class LanguageScanValidator {

  abstract boolean canScan(File file)

}
