/*
 * Holds the labels a CodeDeploy scan puts on the analysis and the script that decides whether a
 * folder is a CodeDeploy project and which files it parses.
 */
package com.obmevan.analyzer.core.scanner.codedeploy

import com.obmevan.analyzer.core.dto.Rule

class CodeDeployConstants {
    public static final String CODEDEPLOY_KEY = 'CodeDeploy'
    public static final String DEFAULT_PROJECT_VERSION = 'v1'

    /**
     * For parseJsonString, register compares this name with the fileName the caller passes.
     */
    public static final String DEPLOYMENT_GROUP_FILE = 'codedeploy-deployment-group.json'

    /**
     * Left empty, so this scanner gives the evaluator no built-in rules of its own.
     */
    public static final Map<String, Rule> CODEDEPLOY_BUILT_IN_RULES = [:]

    // The configuration is whatever codedeploy-* JSON/YAML documents the AWS sync has written
    // into the scan.
    static final String IDENTIFIER_SCRIPT = """
    // Every codedeploy-* document the AWS sync writes, as JSON or YAML; the primary one marks the project.
    def docs = (PROJECT_ROOT.listFiles() ?: []).findAll { f ->
        f.isFile() && f.name.startsWith('codedeploy-') && ['.json', '.yaml', '.yml'].any { f.name.endsWith(it) }
    }
    def primary = ['codedeploy-deployment-group']
    return [canScan: docs.any { f -> primary.any { f.name.startsWith(it + '.') } }, scanFiles: [srcFiles: docs]]
    """
}
