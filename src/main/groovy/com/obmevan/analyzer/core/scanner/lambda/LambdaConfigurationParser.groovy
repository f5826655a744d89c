/*
 * Gathers the Lambda documents from an AWS sync into the shared analysis configuration. The full
 * constructor puts FUNCTIONS, LAMBDA_DOCS and INSTANCES_METADATA into
 * analysis.parsedConfiguration, so entries added later by parse, parseDocument or parseJsonString
 * show up there without being put again. parse passes each source file to parseDocument, which
 * stores the document under its name, gives it a random id with line-index metadata, and files it
 * under a configuration key chosen by its file name.
 */
package com.obmevan.analyzer.core.scanner.lambda

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.evaluate.JsonPathLocator
import com.obmevan.analyzer.core.parser.IZParser
import com.obmevan.analyzer.core.scanner.aws.AwsDocuments
import com.obmevan.analyzer.core.scanner.aws.iam.IamPolicyAnalyzer

import groovy.json.JsonSlurper

/**
 * Lambda configuration parser.
 */
class LambdaConfigurationParser implements IZParser {

    /**
     * Each function-definition document becomes one [id, instance] entry here, and entries keep
     * adding up across documents.
     */
    List FUNCTIONS = []
    /**
     * Keyed by document name, so a second document with the same name replaces the first one.
     */
    Map LAMBDA_DOCS = [:]

    /**
     * Keyed by the generated id; holds the line index and the source path that let a JSON location
     * be traced back to its text.
     */
    Map INSTANCES_METADATA = [:]

    File projectRoot
    Analysis analysis

    LambdaConfigurationParser() {}

    LambdaConfigurationParser(File projectRoot, Analysis analysis) {
        this.projectRoot = projectRoot
        this.analysis = analysis

        analysis.parsedConfiguration.put('FUNCTIONS', FUNCTIONS)
        analysis.parsedConfiguration.put('LAMBDA_DOCS', LAMBDA_DOCS)
        analysis.parsedConfiguration.put('INSTANCES_METADATA', INSTANCES_METADATA)
        // POLICY and IAM_ROLE stay null, and URL_CONFIGS and EVENT_SOURCES stay empty lists, until
        // a matching document replaces them.
        analysis.parsedConfiguration.put('POLICY', null)
        analysis.parsedConfiguration.put('URL_CONFIGS', [])
        analysis.parsedConfiguration.put('EVENT_SOURCES', [])
        analysis.parsedConfiguration.put('IAM_ROLE', null)
        analysis.parsedConfiguration.put('IAM', new IamPolicyAnalyzer())
    }

    @Override
    def parse() {
        AwsDocuments.srcFiles(projectRoot, analysis, 'lambda', LambdaConstants.IDENTIFIER_SCRIPT).each { parseDocument(it) }
    }

    def parseDocument(File file) {
        def parsed = AwsDocuments.load(file)
        String name = AwsDocuments.name(file)
        // A single id links the LAMBDA_DOCS entry, the category entry and its metadata, so a
        // finding on any of them resolves to the same file.
        String id = UUID.randomUUID().toString()
        LAMBDA_DOCS.put(name, [id: id, instance: parsed])
        INSTANCES_METADATA.put(id, [index: JsonPathLocator.index(parsed, file.readLines()), path: file.toString()])

        // The document's file name decides where it is stored in the parsed configuration.
        switch (name) {
            case LambdaConstants.FUNCTION_DEFINITION_FILE:
                // Only functions add up; every other case below overwrites the earlier value, so
                // the last file with that name wins.
                return FUNCTIONS.add([id: id, instance: parsed])
            case LambdaConstants.POLICY_FILE:
                return analysis.parsedConfiguration.put('POLICY', [id: id, instance: parsed])
            case LambdaConstants.URL_CONFIGS_FILE:
                // Keeps only the FunctionUrlConfigs array, and uses [] when the document or the
                // key is missing or empty.
                return analysis.parsedConfiguration.put('URL_CONFIGS', [id: id, instance: parsed?.FunctionUrlConfigs ?: []])
            case LambdaConstants.EVENT_SOURCES_FILE:
                return analysis.parsedConfiguration.put('EVENT_SOURCES', [id: id, instance: parsed?.EventSourceMappings ?: []])
            case LambdaConstants.IAM_ROLE_FILE:
                return analysis.parsedConfiguration.put('IAM_ROLE', [id: id, instance: parsed])
        }
        // A name that matches no case is still kept in LAMBDA_DOCS and INSTANCES_METADATA, but
        // under no category key.
        return null
    }

    /**
     * Parses JSON text directly into the same shape {@link #parseDocument} stores for a file, so callers
     * holding a document in memory (no file) can feed {@code FUNCTIONS}/{@code LAMBDA_DOCS}.
     */
    def parseJsonString(String json, String fileName) {
        def parsed = new JsonSlurper().parseText(json)
        String id = UUID.randomUUID().toString()
        // The text is always treated as a function definition, whatever fileName says, and
        // fileName also stands in as the metadata path.
        FUNCTIONS.add([id: id, instance: parsed])
        LAMBDA_DOCS.put(fileName, [id: id, instance: parsed])
        // Index the parsed document against the lines of the JSON text it came from.
        INSTANCES_METADATA.put(id, [index: JsonPathLocator.index(parsed, json.readLines()), path: fileName])
    }
}
