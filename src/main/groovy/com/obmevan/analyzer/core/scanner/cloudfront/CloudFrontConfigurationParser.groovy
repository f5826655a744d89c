/*
 * Loads every file chosen by the cloudfront identification script and registers each parsed
 * document by file name with a random id and a line-locator index. Only the distribution file is
 * also flattened into origin and cache-behaviour entries. The constructor puts these collections
 * into analysis.parsedConfiguration by reference, so parse must follow construction for rule
 * evaluation to see filled data.
 */
package com.obmevan.analyzer.core.scanner.cloudfront

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.evaluate.JsonPathLocator
import com.obmevan.analyzer.core.parser.IZParser
import com.obmevan.analyzer.core.scanner.aws.AwsDocuments
import com.obmevan.analyzer.core.scanner.aws.iam.IamPolicyAnalyzer

import groovy.json.JsonSlurper

class CloudFrontConfigurationParser implements IZParser {

    /**
     * These collections are shared with the analysis map, so reassigning them after construction
     * would leave the analysis holding the old ones.
     */
    List ORIGINS = []
    List BEHAVIORS = []
    Map CFR_DOCS = [:]
    Map INSTANCES_METADATA = [:]

    File projectRoot
    Analysis analysis

    CloudFrontConfigurationParser() {
    }

    CloudFrontConfigurationParser(File projectRoot, Analysis analysis) {
        this.projectRoot = projectRoot
        this.analysis = analysis
        // Stays null unless a Map document named DISTRIBUTION_FILE is registered.
        this.analysis.parsedConfiguration.put("DISTRIBUTION", null)
        this.analysis.parsedConfiguration.put("ORIGINS", ORIGINS)
        this.analysis.parsedConfiguration.put("BEHAVIORS", BEHAVIORS)
        this.analysis.parsedConfiguration.put("CFR_DOCS", CFR_DOCS)
        this.analysis.parsedConfiguration.put("INSTANCES_METADATA", INSTANCES_METADATA)
        this.analysis.parsedConfiguration.put("IAM", new IamPolicyAnalyzer())
        this.analysis.parsedConfiguration.put("SCAN_TIME_MILLIS", System.currentTimeMillis())
    }

    def parse() {
        AwsDocuments.srcFiles(projectRoot, analysis, "cloudfront", CloudFrontConstants.IDENTIFIER_SCRIPT)
            .each { parseDocument(it) }
    }

    def parseDocument(File file) {
        register(AwsDocuments.load(file), file.readLines(), AwsDocuments.name(file), file.toString())
    }

    // Registers raw JSON text under the given file name.
    def parseJsonString(String json, String fileName) {
        register(new JsonSlurper().parseText(json), json.readLines(), fileName, fileName)
    }

    private def register(def parsed, List<String> lines, String fileName, String path) {
        // Each call gets a new id, so registering the same name twice replaces the CFR_DOCS entry
        // while the earlier id's metadata remains.
        String id = UUID.randomUUID().toString()
        CFR_DOCS.put(fileName, [id: id, instance: parsed])
        INSTANCES_METADATA.put(id, [index: JsonPathLocator.index(parsed, lines), path: path])
        // Non-Map documents such as a top-level JSON array, and any other file name, stop after
        // registration.
        if (!(parsed instanceof Map) || fileName != CloudFrontConstants.DISTRIBUTION_FILE) return null

        analysis.parsedConfiguration.put("DISTRIBUTION", [id: id, instance: parsed])

        // A missing or falsy id becomes an empty string.
        String distId = parsed.id ?: ''
        def config = parsed.config
        // Safe navigation means a missing config, Origins or Items list adds nothing.
        config?.Origins?.Items?.each { origin ->
            ORIGINS.add([id: id, distId: distId, origin: origin])
        }

        // The default behaviour is added before path behaviours, so it comes first in BEHAVIORS.
        if (config?.DefaultCacheBehavior != null) {
            BEHAVIORS.add([id: id, distId: distId, isDefault: true, behavior: config.DefaultCacheBehavior])
        }

        config?.CacheBehaviors?.Items?.each { behavior ->
            BEHAVIORS.add([id: id, distId: distId, isDefault: false, behavior: behavior])
        }
    }
}
