/*
 * Holds the key, version, table file name and detection script the DynamoDB scanner uses. The
 * script is Groovy text that refers to PROJECT_ROOT; it lists only top-level files, since
 * listFiles does not recurse. Its canScan is true when a dynamodb-table file with any extension
 * exists, and its scanFiles decides which documents the parser reads.
 */
package com.obmevan.analyzer.core.scanner.dynamodb

import com.obmevan.analyzer.core.dto.Rule

class DynamoDbConstants {

    // Serialized as analysis.projectType.
    public static final String DYNAMODB_KEY = "DynamoDb"

    public static final String DEFAULT_PROJECT_VERSION = "v1"

    // The table document, source of the TABLE snapshot and the GSI entries
    public static final String TABLE_FILE = "dynamodb-table.json"

    /**
     * Starts empty, so this class contributes no built-in rules.
     */
    public static final Map<String, Rule> DDB_BUILT_IN_RULES = [:]

    // Detection script: canScan when a dynamodb-table document exists; scanFiles lists every dynamodb-* document.
    static final String IDENTIFIER_SCRIPT = '''
    // Every dynamodb-* document the AWS sync writes, as JSON or YAML; the primary one marks the project.
    def docs = (PROJECT_ROOT.listFiles() ?: []).findAll { f ->
        f.isFile() && f.name.startsWith('dynamodb-') && ['.json', '.yaml', '.yml'].any { f.name.endsWith(it) }
    }
    def primary = ['dynamodb-table']
    return [canScan: docs.any { f -> primary.any { f.name.startsWith(it + '.') } }, scanFiles: [srcFiles: docs]]
    '''
}
