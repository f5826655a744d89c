/*
 * Finds the codedeploy documents the identifier script selects, parses each one and records it
 * under a fresh random id in two maps. The constructor publishes those maps into the analysis's
 * parsed configuration, along with an IAM analyzer, the scan time and an empty deployment-group
 * slot. Call parse or parseJsonString only after the two-argument constructor, because the
 * no-argument one leaves analysis null.
 */
package com.obmevan.analyzer.core.scanner.codedeploy

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.evaluate.JsonPathLocator
import com.obmevan.analyzer.core.parser.IZParser
import com.obmevan.analyzer.core.scanner.aws.AwsDocuments
import com.obmevan.analyzer.core.scanner.aws.iam.IamPolicyAnalyzer

import groovy.json.JsonSlurper

class CodeDeployConfigurationParser implements IZParser {

    Map CDP_DOCS = [:]            // name -> [id, instance]
    Map INSTANCES_METADATA = [:]  // id -> [index, path]
    File projectRoot
    Analysis analysis

    CodeDeployConfigurationParser() {}

    CodeDeployConfigurationParser(File projectRoot, Analysis analysis) {
        this.projectRoot = projectRoot
        this.analysis = analysis
        // The maps are stored by reference, so entries that register adds later show up in
        // parsedConfiguration without being published again.
        this.analysis.parsedConfiguration.put('CDP_DOCS', CDP_DOCS)
        this.analysis.parsedConfiguration.put('INSTANCES_METADATA', INSTANCES_METADATA)
        // Stays null unless register sees a Map-shaped document whose name matches
        // DEPLOYMENT_GROUP_FILE.
        this.analysis.parsedConfiguration.put('DEPLOYMENT_GROUP', null)
        this.analysis.parsedConfiguration.put('IAM', new IamPolicyAnalyzer())
        this.analysis.parsedConfiguration.put('SCAN_TIME_MILLIS', System.currentTimeMillis())
    }

    def parse() {
        AwsDocuments.srcFiles(projectRoot, analysis, 'codedeploy', CodeDeployConstants.IDENTIFIER_SCRIPT)
                .each { parseDocument(it) }
    }

    def parseDocument(File file) {
        register(AwsDocuments.load(file), file.readLines(), AwsDocuments.name(file), file.toString())
    }

    def parseJsonString(String json, String fileName) {
        register(new JsonSlurper().parseText(json), json.readLines(), fileName, fileName)
    }

    private def register(def parsed, List<String> lines, String fileName, String path) {
        String id = UUID.randomUUID().toString()
        // A second document with the same name replaces the first entry here, while
        // INSTANCES_METADATA keeps both ids.
        CDP_DOCS.put(fileName, [id: id, instance: parsed])
        INSTANCES_METADATA.put(id, [index: JsonPathLocator.index(parsed, lines), path: path])

        // Lists and scalars are still stored and indexed above, but they can never become the
        // deployment group.
        if (!(parsed instanceof Map)) return null

        if (fileName == CodeDeployConstants.DEPLOYMENT_GROUP_FILE) {
            analysis.parsedConfiguration.put('DEPLOYMENT_GROUP', [id: id, instance: parsed])
        }
    }
}
