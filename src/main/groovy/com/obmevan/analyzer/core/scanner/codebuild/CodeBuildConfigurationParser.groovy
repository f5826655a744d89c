/*
 * Reads the CodeBuild config documents, or a JSON body handed in directly, and registers each one
 * under its file name with a fresh random id. Each registration also builds a JsonPathLocator
 * index from the parsed tree and the raw lines, so rules can map findings back to source
 * positions. The collections are published into the analysis when the parser is constructed,
 * before any document is read. So the two-argument constructor must run before parse or
 * parseJsonString, and rules see everything registered after that.
 */
package com.obmevan.analyzer.core.scanner.codebuild

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.evaluate.JsonPathLocator
import com.obmevan.analyzer.core.parser.IZParser
import com.obmevan.analyzer.core.scanner.aws.AwsDocuments
import com.obmevan.analyzer.core.scanner.aws.iam.IamPolicyAnalyzer

import groovy.json.JsonSlurper

/**
 * Parses the {@code codebuild-*} configuration documents of a CodeBuild project -- including the JSON
 * {@code codebuild-project.json} (carrying the project name and environment variables) -- into the
 * {@link Analysis#getParsedConfiguration()} side-channel shared with the rules: the project env vars under {@code "ENV_VARS"},
 * an index of those documents under {@code "CBD_DOCS"}, and an {@link IamPolicyAnalyzer} under {@code "IAM"}. Works for both a
 * file-backed project ({@link #parse()}) and JSON bodies ({@link #parseJsonString(java.lang.String, java.lang.String)}).
 */
class CodeBuildConfigurationParser implements IZParser {

    /**
     * One entry per environment variable declared on the project document:
     * {@code [id, projectName, variable]}, where {@code variable} is the raw variable node.
     */
    List ENV_VARS = []

    /**
     * Raw documents keyed by their file name for traceability: {@code fileName -> [id, instance]}.
     */
    Map CBD_DOCS = [:]

    /**
     * Instance metadata keyed by the parsing-instance id: {@code id -> [index, path]},
     * where {@code index} is the {@link com.obmevan.analyzer.core.evaluate.JsonPathLocator} side-table and {@code path}
     * the source file's path. Populated once per parsed document.
     */
    Map INSTANCES_METADATA = [:]

    File projectRoot
    Analysis analysis

    CodeBuildConfigurationParser() {}

    CodeBuildConfigurationParser(File projectRoot, Analysis analysis) {
        this.projectRoot = projectRoot
        this.analysis = analysis
        // These are the same list and map objects the parser keeps filling, so entries added later
        // by register are visible to rules without publishing them again.
        this.analysis.parsedConfiguration.put("ENV_VARS", this.ENV_VARS)
        this.analysis.parsedConfiguration.put("CBD_DOCS", this.CBD_DOCS)
        this.analysis.parsedConfiguration.put("INSTANCES_METADATA", this.INSTANCES_METADATA)
        // This stays null unless a map document named exactly codebuild-project.json is
        // registered.
        this.analysis.parsedConfiguration.put("PROJECT", null)
        this.analysis.parsedConfiguration.put("IAM", new IamPolicyAnalyzer())
        // Scan-start time.
        this.analysis.parsedConfiguration.put("SCAN_TIME_MILLIS", System.currentTimeMillis())
    }

    /**
     * Reads each {@code codebuild-*} document the identifier script selects from the project root and funnels it
     * through {@link #parseDocument}.
     */
    def parse() {
        // Only the files the identifier script selects are read, so a project without codebuild-*
        // documents leaves every collection empty.
        AwsDocuments.srcFiles(projectRoot, analysis, "codebuild", CodeBuildConstants.IDENTIFIER_SCRIPT).each { parseDocument(it) }
    }

    /**
     * Parses one config document by path: loads it through {@link AwsDocuments#load} and registers it under its name.
     */
    def parseDocument(File file) {
        register(AwsDocuments.load(file), file.readLines(), AwsDocuments.name(file), file.toString())
    }

    /**
     * Parses a JSON string body, keyed by the given file name.
     */
    def parseJsonString(String json, String fileName) {
        // The lines come from the string itself, so indexed positions refer to lines of the given
        // body rather than a file on disk.
        register(new JsonSlurper().parseText(json), json.readLines(), fileName, fileName)
    }

    /**
     * Keys the parsed document by its file name, records instance metadata (the source-location index), and,
     * for the project document, records it under {@code "PROJECT"} and collects its environment variables into {@link #ENV_VARS}.
     */
    private register(def parsed, List<String> lines, String fileName, String path) {
        // The id ties this document's CBD_DOCS entry, its metadata and any ENV_VARS entries
        // together. Registering the same fileName again replaces the CBD_DOCS entry, but the
        // earlier metadata stays under its old id.
        String id = UUID.randomUUID().toString()
        CBD_DOCS.put(fileName, [id: id, instance: parsed])
        INSTANCES_METADATA.put(id, [index: JsonPathLocator.index(parsed, lines), path: path])
        // Only a map document carries project settings.
        if (!(parsed instanceof Map)) {
            // A top-level list or scalar is still stored and indexed above; it just cannot be the
            // project document.
            return
        }
        if (fileName == CodeBuildConstants.PROJECT_FILE) {
            this.analysis.parsedConfiguration.put("PROJECT", [id: id, instance: parsed])
            // A missing or empty name becomes an empty string, so every ENV_VARS entry has a
            // non-null projectName.
            String projectName = parsed.name ?: ""
            // Safe navigation means a missing environment or variable list adds nothing. A project
            // with two variables adds two entries that share this id.
            parsed.environment?.environmentVariables?.each { variable ->
                this.ENV_VARS.add([id: id, projectName: projectName, variable: variable])
            }
        }
    }

}
