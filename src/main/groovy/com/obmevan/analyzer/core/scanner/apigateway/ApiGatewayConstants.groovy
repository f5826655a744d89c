/*
 * Holds the fixed names and shared rule map that IZApiGatewayScanner uses to recognise a project
 * from its apigw-* documents, label its type and version, and evaluate built-in rules.
 */
package com.obmevan.analyzer.core.scanner.apigateway

import com.obmevan.analyzer.core.dto.Rule

class ApiGatewayConstants {

    /**
     * Assigned as analysis.projectType once the identifier script reports canScan.
     */
    public static final String APIGW_KEY = "ApiGateway"

    /**
     * Assigned as projectVersion to every recognised project, whatever its documents contain.
     */
    public static final String DEFAULT_PROJECT_VERSION = "v1"

    public static final String API_DEFINITION_FILE = "apigw-api-definition.json"

    /**
     * Passed to RulesEvaluator.evaluate as the built-in rules; being static and mutable, its
     * entries are shared by every scanner.
     */
    public static final Map<String, Rule> APIGW_BUILT_IN_RULES = [:]

    /*
     * Groovy script handed to LanguageIdentifier.canScan(), with PROJECT_ROOT bound to the project root directory.
     * It returns [canScan: boolean, scanFiles: [srcFiles: List<File>]]: every apigw-* JSON or YAML document
     * is a source file, and an apigw-api-definition.* document marks the directory as an ApiGateway project.
     */

    static final String IDENTIFIER_SCRIPT = """
    // Every apigw-* document the AWS sync writes, as JSON or YAML; the primary one marks the project.
    def docs = (PROJECT_ROOT.listFiles() ?: []).findAll { f ->
        f.isFile() && f.name.startsWith('apigw-') && ['.json', '.yaml', '.yml'].any { f.name.endsWith(it) }
    }
    def primary = ['apigw-api-definition']
    return [canScan: docs.any { f -> primary.any { f.name.startsWith(it + '.') } }, scanFiles: [srcFiles: docs]]
    """

}
