/*
 * Holds the project type and version stamped on a detected project, the two file names the parser
 * treats specially, and a Groovy script run with PROJECT_ROOT bound that decides scannability.
 */
package com.obmevan.analyzer.core.scanner.secretsmanager

import com.obmevan.analyzer.core.dto.Rule

class SecretsManagerConstants {
    public static final String SECRETS_KEY = "SecretsManager"
    public static final String DEFAULT_PROJECT_VERSION = "v1"
    public static final String SECRET_FILE = "secrets-secret.json"
    public static final String RESOURCE_POLICY_FILE = "secrets-resource-policy.json"
    /**
     * Holds no entries, so no built-in rules go with the supplied ones.
     */
    public static final Map<String, Rule> SECRETS_BUILT_IN_RULES = [:]

    // Identifies a Secrets Manager project and lists the secrets-* documents to scan.
    static final String IDENTIFIER_SCRIPT = """
    // Every secrets-* document the AWS sync writes, as JSON or YAML; the primary one marks the project.
    def docs = (PROJECT_ROOT.listFiles() ?: []).findAll { f ->
        f.isFile() && f.name.startsWith('secrets-') && ['.json', '.yaml', '.yml'].any { f.name.endsWith(it) }
    }
    def primary = ['secrets-secret']
    return [canScan: docs.any { f -> primary.any { f.name.startsWith(it + '.') } }, scanFiles: [srcFiles: docs]]
    """
}
