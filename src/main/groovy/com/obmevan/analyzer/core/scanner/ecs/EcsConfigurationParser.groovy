/*
 * Loads the ECS documents found under a project root and publishes them into the analysis's
 * parsedConfiguration for later rule evaluation. The constructor stores the three collections by
 * reference and sets the single-document slots to null, so each later register call fills them in
 * place. Each document gets a fresh id and a line index for locating JSON paths. When it is a map,
 * it is also classified by exact file name as task definition, service or IAM roles, and a task
 * definition adds one CONTAINERS entry per container.
 */
package com.obmevan.analyzer.core.scanner.ecs

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.evaluate.JsonPathLocator
import com.obmevan.analyzer.core.parser.IZParser
import com.obmevan.analyzer.core.scanner.aws.AwsDocuments
import com.obmevan.analyzer.core.scanner.aws.iam.IamPolicyAnalyzer

import groovy.json.JsonSlurper

class EcsConfigurationParser implements IZParser {
    // One entry per container definition of the task definition.
    List CONTAINERS = []
    // fileName -> [id: String, instance: parsed Object]
    Map ECS_DOCS = [:]
    // doc id -> [index: line index, path: source path]
    Map INSTANCES_METADATA = [:]

    File projectRoot
    Analysis analysis

    EcsConfigurationParser() {}

    EcsConfigurationParser(File projectRoot, Analysis analysis) {
        this.projectRoot = projectRoot
        this.analysis = analysis
        // The same list and map objects are stored here, so entries that register adds after
        // construction show through parsedConfiguration.
        this.analysis.parsedConfiguration.put("CONTAINERS", CONTAINERS)
        this.analysis.parsedConfiguration.put("ECS_DOCS", ECS_DOCS)
        this.analysis.parsedConfiguration.put("INSTANCES_METADATA", INSTANCES_METADATA)
        // Stays null until a document whose name equals the matching EcsConstants file name is
        // registered; a later one with that name replaces it.
        this.analysis.parsedConfiguration.put("TASK_DEFINITION", null)
        this.analysis.parsedConfiguration.put("SERVICE", null)
        this.analysis.parsedConfiguration.put("IAM_ROLES", null)
        this.analysis.parsedConfiguration.put("IAM", new IamPolicyAnalyzer())
        this.analysis.parsedConfiguration.put("SCAN_TIME_MILLIS", System.currentTimeMillis())
    }

    def parse() {
        // Registers every ECS document found under the project root.
        return AwsDocuments.srcFiles(projectRoot, analysis, 'ecs', EcsConstants.IDENTIFIER_SCRIPT)
                .each { parseDocument(it) }
    }

    // Parse one scanned file and register it.
    def parseDocument(File file) {
        register(AwsDocuments.load(file), file.readLines(), AwsDocuments.name(file), file.toString())
    }

    // Parses JSON text and registers it under fileName, which also serves as its path.
    def parseJsonString(String jsonString, String fileName) {
        // The text is split into lines here only so JsonPathLocator can build its index against
        // the parsed object.
        register(new JsonSlurper().parseText(jsonString), jsonString.readLines(), fileName, fileName)
    }

    // Attach a generated doc id + line index to a parsed ECS document.
    private def register(def json, List<String> splitLines, String fileName, String path) {
        // A new id on each call, so registering the same file name twice replaces its ECS_DOCS
        // entry but leaves the earlier INSTANCES_METADATA entry under its old id.
        String id = UUID.randomUUID().toString()
        ECS_DOCS.put(fileName, [id: id, instance: json])
        INSTANCES_METADATA.put(id, [
            index: JsonPathLocator.index(json, splitLines),
            path : path
        ])

        // Only map documents are classified by file name
        if (!(json instanceof Map))
            // Lists and scalars are still kept in ECS_DOCS and INSTANCES_METADATA, but fill no
            // slot.
            return null
        switch (fileName) {
            case EcsConstants.TASK_DEFINITION_FILE:
                analysis.parsedConfiguration.put("TASK_DEFINITION", [id: id, instance: json])
                // The Elvis operator turns a missing, null or empty family into an empty string.
                String family = json.family ?: ""
                // One CONTAINERS entry per container definition, tagged with the task's doc id and family.
                return json.containerDefinitions?.each { container ->
                    CONTAINERS.add([id: id, family: family, container: container])
                }
            case EcsConstants.SERVICE_FILE:
                return analysis.parsedConfiguration.put("SERVICE", [id: id, instance: json])
            case EcsConstants.IAM_ROLE_FILE:
                return analysis.parsedConfiguration.put("IAM_ROLES", [id: id, instance: json])
        }
        return null
    }
}
