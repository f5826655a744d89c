/*
 * Collects API gateway configuration documents into shared lists and maps that the analysis reads
 * by key. The two-argument constructor puts these collections into the analysis's parsed
 * configuration before any parsing, so entries added later show up there through the same
 * references. Each document gets a random id that links its raw instance, its line index and path,
 * and its per-part rows, which carry that id and the API name.
 */
package com.obmevan.analyzer.core.scanner.apigateway

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.evaluate.JsonPathLocator
import com.obmevan.analyzer.core.parser.IZParser
import com.obmevan.analyzer.core.scanner.aws.AwsDocuments
import com.obmevan.analyzer.core.scanner.aws.iam.IamPolicyAnalyzer

import groovy.json.JsonSlurper

class ApiGatewayConfigurationParser implements IZParser {

    List APIS = []
    List STAGES = []
    List ROUTES = []
    List METHODS = []
    List AUTHORIZERS = []
    List VALIDATORS = []
    Map APIGW_DOCS = [:]
    Map INSTANCES_METADATA = [:]

    File projectRoot
    Analysis analysis

    ApiGatewayConfigurationParser() {}

    ApiGatewayConfigurationParser(File projectRoot, Analysis analysis) {
        this.projectRoot = projectRoot
        this.analysis = analysis

        // The no-argument constructor skips this step, so nothing it collects is published to an
        // analysis.
        this.analysis.parsedConfiguration.put('APIS', APIS)
        this.analysis.parsedConfiguration.put('STAGES', STAGES)
        this.analysis.parsedConfiguration.put('ROUTES', ROUTES)
        this.analysis.parsedConfiguration.put('METHODS', METHODS)
        this.analysis.parsedConfiguration.put('AUTHORIZERS', AUTHORIZERS)
        this.analysis.parsedConfiguration.put('VALIDATORS', VALIDATORS)
        this.analysis.parsedConfiguration.put('APIGW_DOCS', APIGW_DOCS)
        this.analysis.parsedConfiguration.put('INSTANCES_METADATA', INSTANCES_METADATA)
        this.analysis.parsedConfiguration.put('IAM', new IamPolicyAnalyzer())
    }

    def parse() {
        // Each matching file is registered in turn.
        AwsDocuments.srcFiles(projectRoot, analysis, 'apigw', ApiGatewayConstants.IDENTIFIER_SCRIPT)
                .each { parseDocument(it) }
    }

    def parseDocument(File file) {
        register(AwsDocuments.load(file), file.readLines(), AwsDocuments.name(file), file.toString())
    }

    /**
     * Works on JSON text directly; the given name serves as both the document key and the recorded
     * path.
     */
    def parseJsonString(String json, String fileName) {
        register(new JsonSlurper().parseText(json), json.readLines(), fileName, fileName)
    }

    private def register(parsed, List<String> lines, String fileName, String path) {
        // A new id is made on every call, so registering the same file name twice replaces its
        // APIGW_DOCS entry but leaves the older rows in the lists.
        String id = UUID.randomUUID().toString()

        APIGW_DOCS.put(fileName, [id: id, instance: parsed])
        INSTANCES_METADATA.put(id, [index: JsonPathLocator.index(parsed, lines), path: path])

        // Only map documents describe an API whose parts can be collected
        if (!(parsed instanceof Map)) return

        APIS.add([id: id, instance: parsed])

        // Falls back from name to id to empty text, so {api: {id: 'a1'}} gives 'a1', and an empty
        // name also falls through.
        String apiName = parsed.api?.name ?: parsed.api?.id ?: ''
        String protocol = parsed.protocol ?: ''

        // Missing sections are skipped by the safe call; only stages and authorizers also record
        // the protocol.
        parsed.stages?.each     { stage ->     STAGES.add([id: id, apiName: apiName, protocol: protocol, stage: stage]) }
        parsed.routes?.each     { route ->     ROUTES.add([id: id, apiName: apiName, route: route]) }
        parsed.methods?.each    { method ->    METHODS.add([id: id, apiName: apiName, method: method]) }
        parsed.authorizers?.each { authorizer -> AUTHORIZERS.add([id: id, apiName: apiName, protocol: protocol, authorizer: authorizer]) }
        parsed.requestValidators?.each { validator -> VALIDATORS.add([id: id, apiName: apiName, validator: validator]) }
    }
}
