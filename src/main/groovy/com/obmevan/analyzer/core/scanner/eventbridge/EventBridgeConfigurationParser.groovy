/*
 * Loads a project's EventBridge documents into lists and maps that the analysis reaches through
 * parsedConfiguration. The constructor publishes the same collection objects that parse later
 * fills, so new entries show there without being put again. Each file or JSON string gets a random
 * id that ties its parsed content, locator index and path to any rules or targets taken from it.
 */
package com.obmevan.analyzer.core.scanner.eventbridge

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.evaluate.JsonPathLocator
import com.obmevan.analyzer.core.parser.IZParser
import com.obmevan.analyzer.core.scanner.aws.AwsDocuments
import com.obmevan.analyzer.core.scanner.aws.iam.IamPolicyAnalyzer

import groovy.json.JsonSlurper

public class EventBridgeConfigurationParser implements IZParser {
    List RULES = []
    List TARGETS = []
    Map EVB_DOCS = [ : ]
    Map INSTANCES_METADATA = [ : ]

    File projectRoot
    Analysis analysis

    EventBridgeConfigurationParser() {}

    EventBridgeConfigurationParser(File projectRoot, Analysis analysis) {
        this.projectRoot = projectRoot
        this.analysis = analysis

        this.analysis.parsedConfiguration.put('RULES', RULES)
        this.analysis.parsedConfiguration.put('TARGETS', TARGETS)
        this.analysis.parsedConfiguration.put('EVB_DOCS', EVB_DOCS)
        this.analysis.parsedConfiguration.put('INSTANCES_METADATA', INSTANCES_METADATA)
        // BUS stays null unless a document named as the bus file is registered.
        this.analysis.parsedConfiguration.put('BUS', null)
        this.analysis.parsedConfiguration.put('IAM', new IamPolicyAnalyzer())
        this.analysis.parsedConfiguration.put('SCAN_TIME_MILLIS', System.currentTimeMillis())
    }

    def parse() {
        return AwsDocuments.srcFiles(projectRoot, analysis, 'eventbridge', EventBridgeConstants.IDENTIFIER_SCRIPT)
                .each { parseDocument(it) }
    }

    /** Registers one EventBridge document from a file on disk. */
    def parseDocument(File file) {
        // Both entry points go through register; files record their full path, while strings reuse
        // the given name as the path.
        return register(AwsDocuments.load(file), file.readLines(), AwsDocuments.name(file), file.toString())
    }

    /** Registers one EventBridge document from a raw JSON string. */
    def parseJsonString(String json, String fileName) {
        return register(new JsonSlurper().parseText(json), json.readLines(), fileName, fileName)
    }

    private def register(def parsed, List<String> lines, String fileName, String path) {
        String id = UUID.randomUUID().toString()
        // Keyed by name, so a repeated name replaces the earlier entry here, while its metadata
        // stays under the old id.
        EVB_DOCS.put(fileName, [id: id, instance: parsed])
        INSTANCES_METADATA.put(id, [index: JsonPathLocator.index(parsed, lines), path: path])
        // Non-map documents, such as a top-level array, are indexed but add no bus, rules or
        // targets.
        if (!(parsed instanceof Map)) {
            return
        }
        switch (fileName) {
            case EventBridgeConstants.BUS_FILE:
                return analysis.parsedConfiguration.put('BUS', [id: id, instance: parsed])
            case EventBridgeConstants.RULES_FILE:
                return parsed.rules?.each { entry ->
                    if (!(entry instanceof Map)) {
                        return
                    }
                    // Missing or malformed parts fall back to empty values, so an entry without a
                    // rule map is still recorded, with busName '' and a null Name on its targets.
                    def rule = entry.rule instanceof Map ? entry.rule : [:]
                    def targets = entry.targets instanceof List ? entry.targets : []
                    String busName = rule.EventBusName ?: ''
                    RULES.add([id: id, busName: busName, rule: rule, targets: targets])
                    targets.each { target ->
                        TARGETS.add([id: id, busName: busName, ruleName: rule.Name, target: target])
                    }
                }
        }
        return null
    }
}
