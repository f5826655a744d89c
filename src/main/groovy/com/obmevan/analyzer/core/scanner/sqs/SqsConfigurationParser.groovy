/*
 * Loads every SQS document picked out by the project identifier script and records it in the
 * shared Analysis for rule evaluation. The constructor places the document and metadata maps into
 * the analysis first; parse then feeds each source file through register, which fills those maps.
 * Each document gets a random id that links its parsed content to a line index and source path.
 * The queue document also has its policy strings decoded and is exposed under QUEUE.
 */
package com.obmevan.analyzer.core.scanner.sqs

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.evaluate.JsonPathLocator
import com.obmevan.analyzer.core.parser.IZParser
import com.obmevan.analyzer.core.scanner.aws.AwsDocuments
import com.obmevan.analyzer.core.scanner.aws.iam.IamPolicyAnalyzer

import groovy.json.JsonSlurper

class SqsConfigurationParser implements IZParser {
    Map SQS_DOCS = [:]
    Map INSTANCES_METADATA = [:]
    File projectRoot
    Analysis analysis

    SqsConfigurationParser() {}

    SqsConfigurationParser(File projectRoot, Analysis analysis) {
        this.projectRoot = projectRoot
        this.analysis = analysis
        // The maps are stored by reference before any parsing, so entries that register adds later
        // show up in the analysis. QUEUE stays null unless the queue document is registered.
        this.analysis.parsedConfiguration.put("SQS_DOCS", SQS_DOCS)
        this.analysis.parsedConfiguration.put('INSTANCES_METADATA', INSTANCES_METADATA)
        this.analysis.parsedConfiguration.put('QUEUE', null)
        this.analysis.parsedConfiguration.put('IAM', new IamPolicyAnalyzer())
        this.analysis.parsedConfiguration.put('SCAN_TIME_MILLIS', System.currentTimeMillis())
    }

    def parse() {
        AwsDocuments.srcFiles(projectRoot, analysis, 'sqs', SqsConstants.IDENTIFIER_SCRIPT).each { file -> parseDocument(file) }
    }

    def parseDocument(File file) {
        register(AwsDocuments.load(file), file.readLines(), AwsDocuments.name(file), file.toString())
    }

    def parseJsonString(String json, String fileName) {
        register(new JsonSlurper().parseText(json), json.readLines(), fileName, fileName)
    }

    private def register(Object parsed, List<String> lines, String fileName, String path) {
        def id = UUID.randomUUID().toString()
        SQS_DOCS.put(fileName, [id: id, instance: parsed])
        // Keyed by the random id rather than the file name, so located positions map back to the
        // source path. A repeated file name overwrites its SQS_DOCS entry but leaves the old
        // metadata in place.
        INSTANCES_METADATA.put(id, [index: JsonPathLocator.index(parsed, lines), path: path])
        if (!(parsed instanceof Map)) {
            return null
        }
        // Only the queue document gets policy decoding, and only when its attributes are a Map.
        if (fileName == SqsConstants.SQS_QUEUE_FILE) {
            def attributes = parsed.attributes
            if (attributes instanceof Map) {
                addParsedPolicy(attributes, 'Policy', 'policyParsed')
                addParsedPolicy(attributes, 'RedrivePolicy', 'redrivePolicyParsed')
            }
            analysis.parsedConfiguration.put('QUEUE', [id: id, instance: parsed])
        }
    }

    // Parses a policy held as a JSON-encoded string and stores the result
    // under parsedKey.
    private static void addParsedPolicy(Map attributes, String rawKey, String parsedKey) {
        def raw = attributes[rawKey]
        // Missing keys and values that are already objects are skipped. Malformed JSON is
        // swallowed below, so the raw string stays and no parsed key is added.
        if (!(raw instanceof CharSequence)) {
            return
        }
        try {
            def parsed = new JsonSlurper().parseText(raw.toString())
            if (parsed != null) {
                attributes.put(parsedKey, parsed)
            }
        } catch (Exception ignored) {
            // leave the raw string untouched
        }
    }
}
