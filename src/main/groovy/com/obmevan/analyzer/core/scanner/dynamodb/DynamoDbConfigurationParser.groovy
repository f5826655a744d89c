/*
 * Turns each DynamoDB document chosen by the identifier script into lookup views that rules read
 * from the analysis. The constructor puts the same list and map objects into parsedConfiguration,
 * so later registration fills them in place; only TABLE is replaced by a fresh put. Both parse and
 * parseJsonString end in register, whose random id links a DDB_DOCS entry to its locator index.
 */
package com.obmevan.analyzer.core.scanner.dynamodb

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.evaluate.JsonPathLocator
import com.obmevan.analyzer.core.parser.IZParser
import com.obmevan.analyzer.core.scanner.aws.AwsDocuments
import com.obmevan.analyzer.core.scanner.aws.iam.IamPolicyAnalyzer

import groovy.json.JsonSlurper

class DynamoDbConfigurationParser implements IZParser {

    File projectRoot

    // Views built as each document is registered:
    //   GSIS          — one entry per GlobalSecondaryIndexes member of the table document:
    //                   [ [id:, tableName:, index:] ]
    //   DDB_DOCS      — per document, keyed by its fileName → { id, instance }
    //   INSTANCES_METADATA — per id: { index: JsonPathLocator index, path: document path }
    //   TABLE         — the dynamodb-table.json snapshot { id, instance }, null when absent
    List GSIS = []
    Map DDB_DOCS = [:]
    Map INSTANCES_METADATA = [:]

    Analysis analysis

    DynamoDbConfigurationParser() {}

    // Publishes the views on the analysis, along with an IAM policy analyzer and the scan start time.
    DynamoDbConfigurationParser(File projectRoot, Analysis analysis) {
        this.projectRoot = projectRoot
        this.analysis = analysis
        // These views are shared by reference, so the fields must stay the same objects after this
        // point; reassigning one would leave rules reading an empty view.
        this.analysis.parsedConfiguration.put("GSIS", GSIS)
        this.analysis.parsedConfiguration.put("DDB_DOCS", DDB_DOCS)
        this.analysis.parsedConfiguration.put("INSTANCES_METADATA", INSTANCES_METADATA)
        this.analysis.parsedConfiguration.put("TABLE", null)
        this.analysis.parsedConfiguration.put("IAM", new IamPolicyAnalyzer())
        this.analysis.parsedConfiguration.put("SCAN_TIME_MILLIS", System.currentTimeMillis())
    }

    // Parse every dynamodb-* document selected by the identifier script.
    @Override
    def parse() {
        // The value returned is the file collection itself, because each returns its receiver
        // rather than the register results.
        return AwsDocuments.srcFiles(projectRoot, analysis, "dynamodb", DynamoDbConstants.IDENTIFIER_SCRIPT).each { file ->
            parseDocument(file)
        }
    }

    // Parse one file; its identity is the file name.
    def parseDocument(File file) {
        return register(AwsDocuments.load(file), file.readLines(), AwsDocuments.name(file), file.toString())
    }

    def parseJsonString(String json, String fileName) {
        // The same text feeds both the parser and the line split, so locator positions match;
        // fileName also serves as the path.
        return register(new JsonSlurper().parseText(json), json.readLines(), fileName, fileName)
    }

    private def register(Object parsed, List<String> lines, String fileName, String path) {
        // Each call gets a new id, so a second document with the same fileName replaces its
        // DDB_DOCS entry while INSTANCES_METADATA keeps an entry for both ids.
        String id = UUID.randomUUID().toString()
        DDB_DOCS.put(fileName, [id: id, instance: parsed])
        INSTANCES_METADATA.put(id, [index: JsonPathLocator.index(parsed, lines), path: path])
        if (!(parsed instanceof Map)) {
            // non-map documents are still registered, but get no TABLE snapshot or GSI entries
            return null
        }
        if (fileName == DynamoDbConstants.TABLE_FILE) {
            analysis.parsedConfiguration.put("TABLE", [id: id, instance: parsed])
            // A missing table key or TableName gives '', so {table:{GlobalSecondaryIndexes:[a,b]}}
            // still adds two GSI entries, each with tableName ''.
            String tableName = (parsed.table?.TableName ?: '')
            // Yields the index list, or null when there are none, leaving GSIS unchanged.
            return parsed.table?.GlobalSecondaryIndexes?.each { index ->
                GSIS.add([id: id, tableName: tableName, index: index])
            }
        }
        return null
    }
}
