/*
 * Parses the AWS Step Functions documents under a project root into shared collections that later
 * analysis reads through `analysis.parsedConfiguration`. The constructor publishes those lists and
 * maps up front, so entries added later by `parse` appear there without being copied. `parse` gets
 * the source files that the identifier script picks and hands each one to `register` through
 * `parseDocument`, while `parseJsonString` reaches `register` from raw text. `register` stores
 * every document with a fresh random id and a line index. It sends the IAM role document to
 * `SFN_IAM_ROLE` and adds the others as state machines, whose states `walkStates` flattens into
 * `STATES`.
 */
package com.obmevan.analyzer.core.scanner.stepfunctions

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.evaluate.JsonPathLocator
import com.obmevan.analyzer.core.parser.IZParser
import com.obmevan.analyzer.core.scanner.aws.AwsDocuments
import com.obmevan.analyzer.core.scanner.aws.iam.IamPolicyAnalyzer
import groovy.json.JsonSlurper

class StepFunctionsConfigurationParser implements IZParser {

    File projectRoot
    Analysis analysis

    StepFunctionsConfigurationParser() {}

    StepFunctionsConfigurationParser(File projectRoot, Analysis analysis) {
        this.projectRoot = projectRoot
        this.analysis = analysis
        // The same list and map objects are stored here, so registrations made after construction
        // show up in `parsedConfiguration`.
        this.analysis.parsedConfiguration.put('STATE_MACHINES', STATE_MACHINES)
        this.analysis.parsedConfiguration.put('STATES', STATES)
        this.analysis.parsedConfiguration.put('SFN_DOCS', SFN_DOCS)
        this.analysis.parsedConfiguration.put('INSTANCES_METADATA', INSTANCES_METADATA)
        this.analysis.parsedConfiguration.put('SFN_IAM_ROLE', null)
        this.analysis.parsedConfiguration.put('IAM', new IamPolicyAnalyzer())
    }

    // Each state machine, and every state it contains (flattened).
    List STATE_MACHINES = []
    List STATES = []
    // raw documents by file name, plus per-instance metadata (line index and path)
    Map SFN_DOCS = [:]
    Map INSTANCES_METADATA = [:]

    def parse() {
        return AwsDocuments.srcFiles(projectRoot, analysis, 'sfn', StepFunctionsConstants.IDENTIFIER_SCRIPT)
                .each { parseDocument(it) }
    }

    def parseDocument(File file) {
        return register(AwsDocuments.load(file), file.readLines(), AwsDocuments.name(file), file.toString())
    }

    def parseJsonString(String json, String fileName) {
        return register(new JsonSlurper().parseText(json), json.readLines(), fileName, fileName)
    }

    private def register(def parsed, List<String> lines, String fileName, String path) {
        // A new id is drawn on every call, so registering the same file name twice replaces its
        // `SFN_DOCS` entry while both ids stay in `INSTANCES_METADATA`.
        String instanceId = UUID.randomUUID().toString()
        // A definition held as a string is parsed into a map so its states (Type, States, Iterator, Branches)
        // can be queried.
        if (parsed instanceof Map && parsed.definition instanceof String) {
            try {
                parsed.definitionParsed = new JsonSlurper().parseText(parsed.definition as String)
            } catch (Exception ignored) {
                // not valid JSON; definitionParsed stays unset
            }
        }
        SFN_DOCS.put(fileName, [id: instanceId, instance: parsed])
        // The path is the file path for documents read from disk and the bare file name for JSON
        // strings.
        INSTANCES_METADATA.put(instanceId, [index: JsonPathLocator.index(parsed, lines), path: path])

        if (fileName == StepFunctionsConstants.IAM_ROLE_FILE) {
            analysis.parsedConfiguration.put('SFN_IAM_ROLE', [id: instanceId, instance: parsed])
            // The role document returns here, so it is never counted as a state machine and its
            // states are never flattened.
            return null
        }
        // Once the definition document is registered, other documents are no longer added as state machines.
        if (fileName == StepFunctionsConstants.STATE_MACHINE_DEFINITION_FILE || !SFN_DOCS[StepFunctionsConstants.STATE_MACHINE_DEFINITION_FILE]) {
            STATE_MACHINES.add([id: instanceId, instance: parsed])
            flattenStates(instanceId, parsed)
        }
    }

    // Walks definitionParsed and emits a flat list of states.
    private void flattenStates(String id, def machineDoc) {
        // A document without `definitionParsed`, including one whose definition failed to parse,
        // yields no states.
        def definition = machineDoc?.definitionParsed
        String machineName = machineDoc?.name ?: ''
        walkStates(id, machineName, definition?.States, 'States')
    }

    private void walkStates(String id, String machineName, def states, String prefix) {
        // A missing `States` value or one that is not a map is skipped without error.
        if (!(states instanceof Map)) {
            return
        }
        states.each { name, state ->
            String path = "${prefix}.${name}"
            // For example, a state `Task` in branch 0 of a parallel state `Fan` gets the path
            // `States.Fan.Branches[0].States.Task`.
            STATES.add([id: id, machineName: machineName, name: name, state: state, path: path])
            // Parallel state: recurse into each branch's States.
            state?.Branches?.eachWithIndex { branch, i ->
                walkStates(id, machineName, branch?.States, "${path}.Branches[${i}].States")
            }
            // A Map state nests its per-item machine (ItemProcessor/Iterator) one level further.
            ['ItemProcessor', 'Iterator'].each { key ->
                def nested = state?."${key}"
                if (nested?.States) {
                    // A state `Item` under the ItemProcessor of map state `M` becomes
                    // `States.M.ItemProcessor.States.Item`.
                    walkStates(id, machineName, nested.States, "${path}.${key}.States")
                }
            }
        }
    }
}
