/*
 * Turns the rds-* documents of a project into lookup data on a shared Analysis. The constructor
 * puts two maps and three empty slots into parsedConfiguration, so it has to run before parse or
 * parseJsonString fill them. Both of those routes end in register, which links each document to
 * its line index through a fresh random id.
 */
package com.obmevan.analyzer.core.scanner.rds

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.evaluate.JsonPathLocator
import com.obmevan.analyzer.core.parser.IZParser
import com.obmevan.analyzer.core.scanner.aws.AwsDocuments
import com.obmevan.analyzer.core.scanner.aws.iam.IamPolicyAnalyzer

import groovy.json.JsonSlurper

class RdsConfigurationParser implements IZParser{

    Map RDS_DOCS=[:]
    Map INSTANCES_METADATA=[:]
    File projectRoot
    Analysis analysis

    RdsConfigurationParser() {}

    RdsConfigurationParser(File projectRoot,Analysis analysis) {
        this.projectRoot=projectRoot
        this.analysis=analysis
        // The maps are stored by reference, so entries that register adds later show up through
        // parsedConfiguration.
        this.analysis.parsedConfiguration.put('RDS_DOCS',RDS_DOCS)
        this.analysis.parsedConfiguration.put('INSTANCES_METADATA',INSTANCES_METADATA)
        // These slots stay null unless a document with the matching file name is registered.
        this.analysis.parsedConfiguration.put('DB_INSTANCE',null)
        this.analysis.parsedConfiguration.put('DB_CLUSTER',null)
        this.analysis.parsedConfiguration.put('ENGINE_SUPPORT',null)
        this.analysis.parsedConfiguration.put('IAM',new IamPolicyAnalyzer())
        this.analysis.parsedConfiguration.put('SCAN_TIME_MILLIS', System.currentTimeMillis())
    }

    @Override
    Object parse() {
        AwsDocuments.srcFiles(projectRoot,analysis,'rds',RdsConstants.IDENTIFIER_SCRIPT)
            .each { parseDocument(it) }
    }

    Object parseDocument(File file) {
        register(AwsDocuments.load(file),file.readLines(),AwsDocuments.name(file),file.toString())
    }

    Object parseJsonString(String json,String fileName) {
        register(new JsonSlurper().parseText(json),json.readLines(),fileName,fileName)
    }

    private register(Object parsed,List<String> lines,String fileName,String path) {
        // The id is the join key: RDS_DOCS pairs it with the parsed document, and
        // INSTANCES_METADATA maps it to the line index and path. Registering the same fileName
        // twice replaces the RDS_DOCS entry but keeps the earlier id's metadata.
        def id=UUID.randomUUID().toString()
        RDS_DOCS.put(fileName,[id:id,instance:parsed])
        INSTANCES_METADATA.put(id,[index:JsonPathLocator.index(parsed,lines),path:path])
        switch(fileName) {
            case RdsConstants.INSTANCE_FILE: return analysis.parsedConfiguration.put('DB_INSTANCE',[id:id,instance:parsed])
            case RdsConstants.CLUSTER_FILE: return analysis.parsedConfiguration.put('DB_CLUSTER',[id:id,instance:parsed])
            case RdsConstants.ENGINE_SUPPORT_FILE: return analysis.parsedConfiguration.put('ENGINE_SUPPORT',[id:id,instance:parsed])
            default: return null
        }
    }
}
