/*
 * Gathers CodePipeline documents from the project root, parses each one and records it in lists
 * and maps that the constructor publishes into the analysis's parsedConfiguration, so later
 * readers see every entry that parse adds. Each document gets a random id that links its parsed
 * tree to a line index and its path. Only the primary pipeline document is flattened into stage
 * and action entries. The two-argument constructor must run before parse.
 */
package com.obmevan.analyzer.core.scanner.codepipeline

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.evaluate.JsonPathLocator
import com.obmevan.analyzer.core.parser.IZParser
import com.obmevan.analyzer.core.scanner.aws.AwsDocuments
import com.obmevan.analyzer.core.scanner.aws.iam.IamPolicyAnalyzer

import groovy.json.JsonSlurper

class CodePipelineConfigurationParser implements IZParser {

    List STAGES = []
    List ACTIONS = []
    /** document name -> [id:, instance:] for each registered document. */
    Map CPL_DOCS = [:]
    Map INSTANCES_METADATA = [:]

    File projectRoot
    Analysis analysis

    CodePipelineConfigurationParser() {}

    CodePipelineConfigurationParser(File projectRoot, Analysis analysis) {
        this.projectRoot = projectRoot
        this.analysis = analysis
        // The same list and map objects are stored, so entries added by later register calls show
        // up in parsedConfiguration without storing them again.
        this.analysis.parsedConfiguration.put('STAGES', STAGES)
        this.analysis.parsedConfiguration.put('ACTIONS', ACTIONS)
        this.analysis.parsedConfiguration.put('CPL_DOCS', CPL_DOCS)
        this.analysis.parsedConfiguration.put('INSTANCES_METADATA', INSTANCES_METADATA)
        // Stays null unless a document named PIPELINE_FILE is registered.
        this.analysis.parsedConfiguration.put('PIPELINE', null)
        this.analysis.parsedConfiguration.put('IAM', new IamPolicyAnalyzer())
        this.analysis.parsedConfiguration.put('SCAN_TIME_MILLIS', System.currentTimeMillis())
    }

    def parse() {
        // each returns the collection it iterates, so parse returns the source files, not
        // per-document results.
        return AwsDocuments.srcFiles(projectRoot, analysis, 'codepipeline', CodePipelineConstants.IDENTIFIER_SCRIPT)
                .each { parseDocument(it) }
    }

    def parseDocument(File file) {
        return register(AwsDocuments.load(file), file.readLines(), AwsDocuments.name(file), file.toString())
    }

    /** Registers a raw JSON string under the given label. */
    def parseJsonString(String json, String fileName) {
        // The label serves as both the document name and the recorded path, so a label equal to
        // PIPELINE_FILE is treated as the primary pipeline.
        return register(new JsonSlurper().parseText(json), json.readLines(), fileName, fileName)
    }

    private def register(parsed, List<String> lines, String fileName, String path) {
        // A fresh id per call means registering a name twice replaces its CPL_DOCS entry but
        // leaves the earlier metadata under the old id.
        String id = UUID.randomUUID().toString()
        CPL_DOCS.put(fileName, [id: id, instance: parsed])
        INSTANCES_METADATA.put(id, [index: JsonPathLocator.index(parsed, lines), path: path])
        // A non-map root, such as a top-level JSON array, is still stored and indexed but yields
        // no stages.
        if (!(parsed instanceof Map)) return null

        if (fileName == CodePipelineConstants.PIPELINE_FILE) {
            analysis.parsedConfiguration.put('PIPELINE', [id: id, instance: parsed])
            String pipelineName = parsed.pipeline?.name ?: ''
            // Stage indexes start at zero, so the second stage is stored with index 1 and each of
            // its actions with stageIndex 1.
            return parsed.pipeline?.stages?.eachWithIndex { stage, int idx ->
                STAGES.add([id: id, pipelineName: pipelineName, index: idx, stage: stage])
                stage.actions?.each { action ->
                    ACTIONS.add([id: id, pipelineName: pipelineName, stageName: stage.name ?: '', stageIndex: idx, action: action])
                }
            }
        }
        // Other documents are only kept as raw documents.
        return null
    }
}
