/*
 * Reads the JSON files chosen by the function-app detection script and exposes their parsed
 * content through the analysis's shared configuration map. The constructor registers five maps
 * under fixed keys before anything is parsed, so parse must fill those same map objects in place.
 * Each parsed file gets a random id, and its line index and path go into the metadata map under
 * that id. Construct with a root and an analysis, then call parse.
 */
package com.obmevan.analyzer.core.scanner.functionapp

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.evaluate.JsonPathLocator
import com.obmevan.analyzer.core.evaluate.LanguageIdentifier
import com.obmevan.analyzer.core.parser.IZParser
import com.obmevan.analyzer.core.utils.Constants

import groovy.json.JsonSlurper

class FunctionAppConfigurationParser implements IZParser {

    /**
     * These maps and the list are published by reference in the constructor, so reassigning a field would cut
     * its link to analysis.parsedConfiguration.
     */
    Map FUNCTION_APP_DEF = [:]
    List FUNCTION_APP = []
    Map FUNCTIONS = [:]
    Map WEB_CONFIG = [:]
    Map INSTANCES_METADATA = [:]

    File projectRoot
    Analysis analysis

    FunctionAppConfigurationParser() {}

    FunctionAppConfigurationParser(File projectRoot, Analysis analysis) {
        this.projectRoot = projectRoot
        this.analysis = analysis
        this.analysis.parsedConfiguration.put("FUNCTION_APP_DEF", FUNCTION_APP_DEF)
        this.analysis.parsedConfiguration.put("FUNCTIONS", FUNCTIONS)
        this.analysis.parsedConfiguration.put("WEB_CONFIG", WEB_CONFIG)
        this.analysis.parsedConfiguration.put("FUNCTION_APP", FUNCTION_APP)
        this.analysis.parsedConfiguration.put("INSTANCES_METADATA", INSTANCES_METADATA)
    }

    def parse() {
        ScanRequest scanRequest = new ScanRequest()
        scanRequest.languageIdentifierScript = analysis.languageIdentifierScript
        scanRequest.sharedData.put(Constants.FALCON_MODULE_KEY, analysis.parsedConfiguration.get(Constants.FALCON_MODULE_KEY))
        // Runs the detection script against projectRoot; scanFiles holds single Files for the
        // three named entries and a list for funAppFiles.
        final def canScan = LanguageIdentifier.canScan(projectRoot, scanRequest, FunctionAppConstants.FUNCTION_APP_KEY, FunctionAppConstants.IDENTIFIER_SCRIPT)
        if (canScan?.scanFiles?.funAppDefinition) {
            // The parsed map has only id and instance keys, so the map ends up as [id: uuid,
            // instance: parsed JSON].
            FUNCTION_APP_DEF.putAll(parseJsonConfiguration(canScan?.scanFiles?.funAppDefinition))
        }

        if (canScan?.scanFiles?.functions) {
            FUNCTIONS.putAll(parseJsonConfiguration(canScan?.scanFiles?.functions))
        }

        if (canScan?.scanFiles?.funAppWebConfig) {
            WEB_CONFIG.putAll(parseJsonConfiguration(canScan?.scanFiles?.funAppWebConfig))
        }

        if (canScan?.scanFiles?.funAppFiles) {
            // each returns the list itself, so parse yields funAppFiles; FUNCTION_APP gets one
            // [id, instance] entry per file, as the metadata map does.
            return canScan?.scanFiles?.funAppFiles.each {
                FUNCTION_APP.add(parseJsonConfiguration(it))
            }
        }

        return null
    }

    def parseJsonConfiguration(final file) {
        final def parsed = new JsonSlurper().parse(file)
        String id = UUID.randomUUID().toString()
        // The file is read a second time as lines so JsonPathLocator can map JSON paths to source
        // positions.
        def fileLines = file.readLines()
        INSTANCES_METADATA.put(id,
        [
                index: JsonPathLocator.index(parsed, fileLines),
                path : file.toString()
        ])
        return [id: id, instance: parsed]
    }

    def parseJsonString(final String json, String fileName) {
        final def parsed = new JsonSlurper().parseText(json)
        String id = UUID.randomUUID().toString()
        FUNCTION_APP.add([id: id, instance: parsed])
        INSTANCES_METADATA.put(id,
                [
                        index: JsonPathLocator.index(parsed, json.readLines()),
                        path : fileName
                ])
    }
}
