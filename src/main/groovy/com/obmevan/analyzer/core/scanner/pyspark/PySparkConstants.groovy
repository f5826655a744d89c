/*
 * Holds the fixed values the PySpark scanner relies on: the project type key and version it
 * records once detection succeeds, a built-in rule map handed to the rules evaluator, and the
 * detection script.
 */
package com.obmevan.analyzer.core.scanner.pyspark

import com.obmevan.analyzer.core.dto.Rule

class PySparkConstants {
    /**
     * Starts empty; as a static mutable map, any entries added to it are shared by every scanner
     * instance.
     */
    public static final Map<String, Rule> PYTHON_BUILT_IN_RULES = [:]
    /**
     * Serves as the parser's language key and as the projectType set when detection reports
     * canScan.
     */
    static final String PYTHON_KEY = "pyspark"
    static final String DEFAULT_PROJECT_VERSION = "1.0.0"
    // Groovy script run against the project root to detect PySpark sources
    static final String IDENTIFIER_SCRIPT = """
    import org.apache.commons.io.FileUtils

    def pyFiles = FileUtils.listFiles(PROJECT_ROOT, new String[] { "py" }, true)

    boolean isSpark = false
    for (File f : pyFiles) {
        String t = f.text
        if (t.contains("pyspark") || t.contains("databricks.koalas")) {
            isSpark = true
            break
        }
    }

    return [canScan: isSpark && !pyFiles.isEmpty(), scanFiles: [srcFiles: pyFiles]]
    """
}
