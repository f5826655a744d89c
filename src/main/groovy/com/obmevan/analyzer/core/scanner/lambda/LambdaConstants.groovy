/*
 * Holds the fixed names the Lambda scanner works with: a service key, a default version, the five
 * document names the parser routes on, an empty built-in rule map, and a Groovy snippet. The
 * snippet marks a directory as a Lambda project when it holds the function-definition document,
 * and lists every lambda-* JSON or YAML file in it for scanning.
 */
package com.obmevan.analyzer.core.scanner.lambda

import com.obmevan.analyzer.core.dto.Rule

class LambdaConstants {

    public static final String LAMBDA_KEY = 'Lambda'

    public static final String DEFAULT_PROJECT_VERSION = 'v1'

    /**
     * The parser's switch compares each document name with these five values.
     */
    public static final String FUNCTION_DEFINITION_FILE = 'lambda-function-definition.json'
    public static final String POLICY_FILE = 'lambda-policy.json'
    public static final String URL_CONFIGS_FILE = 'lambda-url-configs.json'
    public static final String EVENT_SOURCES_FILE = 'lambda-event-source-mappings.json'
    public static final String IAM_ROLE_FILE = 'lambda-iam-role.json'

    /**
     * Only the reference is final, so entries can still be added to this map.
     */
    public static final Map<String, Rule> LAMBDA_BUILT_IN_RULES = [:]

    // Snippet: a Lambda service root is one carrying the AWS sync's lambda-* documents.
    static final String IDENTIFIER_SCRIPT = '''
    // Every lambda-* document the AWS sync writes, as JSON or YAML; the primary one marks the project.
    def docs = (PROJECT_ROOT.listFiles() ?: []).findAll { f ->
        f.isFile() && f.name.startsWith('lambda-') && ['.json', '.yaml', '.yml'].any { f.name.endsWith(it) }
    }
    def primary = ['lambda-function-definition']
    return [canScan: docs.any { f -> primary.any { f.name.startsWith(it + '.') } }, scanFiles: [srcFiles: docs]]
    '''
}
