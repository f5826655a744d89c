/*
 * Turns the sns-* documents under a project into shared tables on the Analysis. The constructor
 * publishes the live collections into parsedConfiguration, then parse fills them document by
 * document through register. Each document gets a random id that links its parsed content to its
 * location index and path. The topic document also gets its policy decoded, becomes TOPIC and
 * yields the SUBSCRIPTIONS entries.
 */
package com.obmevan.analyzer.core.scanner.sns

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.evaluate.JsonPathLocator
import com.obmevan.analyzer.core.parser.IZParser
import com.obmevan.analyzer.core.scanner.aws.AwsDocuments
import com.obmevan.analyzer.core.scanner.aws.iam.IamPolicyAnalyzer

import groovy.json.JsonSlurper

/**
 * AWS Simple Notification Service artifact parser. Documents arrive as
 * yaml/json files (sns-*.json, sns-*.yaml). The topic policy arrives as a raw JSON string.
 * Each file's raw text is indexed by the generic {@link JsonPathLocator}
 * so findings carry source locations. Parsing/indexing only.
 */
class SnsConfigurationParser implements IZParser {

    List SUBSCRIPTIONS = []
    Map SNS_DOCS = [:]
    Map INSTANCES_METADATA = [:]
    File projectRoot
    Analysis analysis

    SnsConfigurationParser() {}

    SnsConfigurationParser(File projectRoot, Analysis analysis) {
        this.projectRoot = projectRoot
        this.analysis = analysis
        // The collection objects themselves are stored, so entries that register adds later are
        // visible through analysis; field initializers have already run, so none of them is null
        // here.
        this.analysis.parsedConfiguration.put('SUBSCRIPTIONS', SUBSCRIPTIONS)
        //  name -> [id, instance]
        this.analysis.parsedConfiguration.put('SNS_DOCS', SNS_DOCS)
        //  id -> [index: JsonPathLocator index over the raw text, path: file path]
        this.analysis.parsedConfiguration.put('INSTANCES_METADATA', INSTANCES_METADATA)
        //  [id, instance] of the topic doc
        this.analysis.parsedConfiguration.put('TOPIC', null)
        this.analysis.parsedConfiguration.put('IAM', new IamPolicyAnalyzer())
        this.analysis.parsedConfiguration.put('SCAN_TIME_MILLIS', System.currentTimeMillis())
    }

    def parse() {
        AwsDocuments.srcFiles(projectRoot, analysis, 'sns', SnsConstants.IDENTIFIER_SCRIPT).each { f ->
            parseDocument(f)
        }
    }

    def parseDocument(File file) {
        register(AwsDocuments.load(file), file.readLines(), AwsDocuments.name(file), file.toString())
    }

    // parse a raw json string, using the given name as name and path
    def parseJsonString(String json, String fileName) {
        register(new JsonSlurper().parseText(json), json.readLines(), fileName, fileName)
    }

    private def register(def parsed, List<String> lines, String fileName, String path) {
        // A fresh id is made per call, so a second document with the same name replaces its
        // SNS_DOCS entry while the earlier id stays in INSTANCES_METADATA.
        String id = UUID.randomUUID().toString()
        SNS_DOCS.put(fileName, [id: id, instance: parsed])
        INSTANCES_METADATA.put(id, [index: JsonPathLocator.index(parsed, lines), path: path])
        // Top-level lists or scalars are still indexed above but get no topic handling.
        if (!(parsed instanceof Map)) {
            return
        }
        // Only the exact name sns-topic.json qualifies.
        if (fileName == SnsConstants.TOPIC_FILE) {
            // Mutates the map in place after indexing, so the TOPIC and SNS_DOCS entries both see
            // policyParsed.
            augmentPolicy(parsed)
            analysis.parsedConfiguration.put('TOPIC', [id: id, instance: parsed])
            String topicName = topicNameFromArn(parsed.topicArn)
            // Each subscription carries the topic document's id, so findings on it resolve through
            // that document's index.
            parsed.subscriptions?.each { sub ->
                SUBSCRIPTIONS.add([id: id, topicName: topicName, subscription: sub])
            }
        }
    }

    /** The topic policy is a raw json string under attributes.Policy.
     *  We parse that string into attributes.policyParsed. */
    private static void augmentPolicy(Map parsed) {
        def attrs = parsed.attributes
        if (!(attrs instanceof Map)) {
            return
        }
        def policy = attrs.Policy
        // Non-string or blank policies are skipped; a policy that parses to an array or scalar is
        // dropped below.
        if (!(policy instanceof CharSequence) || !policy.toString().trim()) {
            return
        }
        try {
            def decoded = new JsonSlurper().parseText(policy.toString())
            if (decoded instanceof Map) {
                attrs.put('policyParsed', decoded)
            }
        } catch (Exception ignored) {
            // not a parseable json policy; leave as is
        }
    }

    private static String topicNameFromArn(def topicArn) {
        // Keeps the text after the last colon, e.g. arn:aws:sns:region:acct:orders gives orders; a
        // string without colons comes back whole, and a non-string gives an empty name.
        topicArn instanceof CharSequence ? (topicArn as String).split(':')[-1] : ''
    }
}
