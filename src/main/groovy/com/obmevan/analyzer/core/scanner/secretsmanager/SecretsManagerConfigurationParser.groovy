/*
 * Sets up five keyed entries in the analysis's parsed configuration at construction, then fills
 * them as each document from AwsDocuments.srcFiles passes through register(). Both entry points,
 * parseDocument for files and parseJsonString for raw text, funnel into register(). SECRET and
 * RESOURCE_POLICY stay null unless a matching document turns up.
 */
package com.obmevan.analyzer.core.scanner.secretsmanager

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.evaluate.JsonPathLocator
import com.obmevan.analyzer.core.parser.IZParser
import com.obmevan.analyzer.core.scanner.aws.AwsDocuments
import com.obmevan.analyzer.core.scanner.aws.iam.IamPolicyAnalyzer

import groovy.json.JsonSlurper

/**
 * Parses all {@code secrets-*} documents (JSON and YAML) into the shared parsed configuration,
 * recording each document and its path index so rules can query across them.
 */
class SecretsManagerConfigurationParser implements IZParser {

    Map SECRETS_DOCS = [:]
    Map INSTANCES_METADATA = [:]
    File projectRoot
    Analysis analysis

    SecretsManagerConfigurationParser() {}

    SecretsManagerConfigurationParser(File projectRoot, Analysis analysis) {
        this.projectRoot = projectRoot
        this.analysis = analysis
        // The maps go in by reference, so entries register() adds later show up through
        // parsedConfiguration.
        this.analysis.parsedConfiguration.put('SECRETS_DOCS', SECRETS_DOCS)
        this.analysis.parsedConfiguration.put('INSTANCES_METADATA', INSTANCES_METADATA)
        // Filled in by register() when the matching document is parsed.
        this.analysis.parsedConfiguration.put('SECRET', null)
        this.analysis.parsedConfiguration.put('RESOURCE_POLICY', null)
        this.analysis.parsedConfiguration.put('IAM', new IamPolicyAnalyzer())
        // Taken once, when the parser is built, not per document.
        this.analysis.parsedConfiguration.put('SCAN_TIME_MILLIS', System.currentTimeMillis())
    }

    def parse() {
        AwsDocuments.srcFiles(projectRoot, analysis, "secrets", SecretsManagerConstants.IDENTIFIER_SCRIPT)
            .each { parseDocument(it) }
    }

    // JSON or YAML alike.
    def parseDocument(File file) {
        // Documents are keyed by AwsDocuments.name, so two files with the same name leave only the
        // last in SECRETS_DOCS, while both metadata entries remain.
        register(AwsDocuments.load(file), file.readLines(), AwsDocuments.name(file), file.toString())
    }

    // Parses raw JSON content rather than a file.
    def parseJsonString(String json, String fileName) {
        register(new JsonSlurper().parseText(json), json.readLines(), fileName, fileName)
    }

    private def register(Object parsed, List<String> lines, String fileName, String path) {
        // A fresh random id links a document's SECRETS_DOCS entry to its line index and path in
        // INSTANCES_METADATA.
        String id = UUID.randomUUID().toString()
        SECRETS_DOCS.put(fileName, [ 'id': id, 'instance': parsed ])
        INSTANCES_METADATA.put(id, [ 'index': JsonPathLocator.index(parsed, lines), 'path': path ])

        // Only a map at the top level can become SECRET or RESOURCE_POLICY, and only on an exact
        // name match, so secrets-secret.yaml is indexed but never set as SECRET.
        if (parsed instanceof Map) {
            if (fileName == SecretsManagerConstants.SECRET_FILE) {
                analysis.parsedConfiguration.put('SECRET', [ 'id': id, 'instance': parsed ])
            } else if (fileName == SecretsManagerConstants.RESOURCE_POLICY_FILE) {
                analysis.parsedConfiguration.put('RESOURCE_POLICY', [ 'id': id, 'instance': parsed ])
            }
        }
    }
}
