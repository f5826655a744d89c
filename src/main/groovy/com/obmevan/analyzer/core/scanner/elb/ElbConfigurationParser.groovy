/*
 * Reads the ELB export documents under a project root, or JSON text, into shared collections that
 * rule evaluation reads through the analysis's parsed configuration. The constructor publishes the
 * collections first, so each later parse call fills objects that the analysis already holds. Every
 * document is indexed for locating JSON paths. Load balancer, listener and target group files are
 * also unpacked into entries tagged with the load balancer name taken from their ARNs.
 */
package com.obmevan.analyzer.core.scanner.elb

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.evaluate.JsonPathLocator
import com.obmevan.analyzer.core.parser.IZParser
import com.obmevan.analyzer.core.scanner.aws.AwsDocuments
import com.obmevan.analyzer.core.scanner.aws.iam.IamPolicyAnalyzer

import groovy.json.JsonSlurper

class ElbConfigurationParser implements IZParser {

    List LISTENERS = []
    List TARGET_GROUPS = []
    Map ELB_DOCS = [:]
    Map INSTANCES_METADATA = [:]

    File projectRoot
    Analysis analysis

    ElbConfigurationParser() {}

    ElbConfigurationParser(File projectRoot, Analysis analysis) {
        this.projectRoot = projectRoot
        this.analysis = analysis
        // The same list and map objects are stored, not copies, so entries that register adds
        // later show up in parsedConfiguration without being put again.
        this.analysis.parsedConfiguration.put('LISTENERS', LISTENERS)
        this.analysis.parsedConfiguration.put('TARGET_GROUPS', TARGET_GROUPS)
        this.analysis.parsedConfiguration.put('ELB_DOCS', ELB_DOCS)
        this.analysis.parsedConfiguration.put('INSTANCES_METADATA', INSTANCES_METADATA)
        // These stay null until a document named as the load balancer file is registered.
        this.analysis.parsedConfiguration.put('LOAD_BALANCER', null)
        this.analysis.parsedConfiguration.put('LB_ATTRIBUTES', null)
        this.analysis.parsedConfiguration.put('IAM', new IamPolicyAnalyzer())
        this.analysis.parsedConfiguration.put('SCAN_TIME_MILLIS', System.currentTimeMillis())
    }

    @Override
    def parse() {
        AwsDocuments.srcFiles(projectRoot, analysis, 'elb', ElbConstants.IDENTIFIER_SCRIPT).each { parseDocument(it) }
    }

    def parseDocument(File file) {
        register(AwsDocuments.load(file), file.readLines(), AwsDocuments.name(file), file.toString())
    }

    /**
     * With no file on disk, the given name serves as both the document key and the recorded path.
     */
    def parseJsonString(String json, String fileName) {
        register(new JsonSlurper().parseText(json), json.readLines(), fileName, fileName)
    }

    private def register(def parsed, List<String> lines, String fileName, String path) {
        // The random id links a document's ELB_DOCS entry to its INSTANCES_METADATA entry. A
        // second document with the same file name replaces the ELB_DOCS entry, but the older
        // metadata entry stays.
        String id = UUID.randomUUID().toString()
        ELB_DOCS.put(fileName, ['id': id, 'instance': parsed])
        INSTANCES_METADATA.put(id, ['index': JsonPathLocator.index(parsed, lines), 'path': path])

        // Lists or scalars are still kept and indexed above but add no load balancer, listener or
        // target group entries.
        if (!(parsed instanceof Map)) {
            return
        }

        // A file name that matches none of these cases is only kept in ELB_DOCS and
        // INSTANCES_METADATA.
        switch (fileName) {
            case ElbConstants.LOAD_BALANCER_FILE:
                //Only there is one instance for the Load balancer
                analysis.parsedConfiguration.put('LOAD_BALANCER', ['id': id, 'instance': parsed])
                analysis.parsedConfiguration.put('LB_ATTRIBUTES', ['id': id, 'instance': parsed.attributes ?: [:]])
                break
            case ElbConstants.LISTENERS_FILE:
                parsed.listeners?.each { listener ->
                    LISTENERS.add(['id': id, 'lbName': lbNameFromArn(listener?.LoadBalancerArn), 'listener': listener])
                }
                break
            case ElbConstants.TARGET_GROUPS_FILE:
                parsed.targetGroups?.each { entry ->
                    def targetGroup = entry?.targetGroup ?: [:]
                    def arns = targetGroup.LoadBalancerArns
                    // Only the first ARN names the load balancer. A missing or empty ARN list
                    // gives an empty name.
                    String lbName = (arns instanceof List && arns) ? lbNameFromArn(arns[0]) : ''
                    TARGET_GROUPS.add(['id': id, 'lbName': lbName, 'targetGroup': targetGroup, 'attributes': entry?.attributes ?: [:]])
                }
                break
        }
    }

    // The load balancer name is the third segment of the ARN's resource part
    private static String lbNameFromArn(def arn) {
        if (!(arn instanceof CharSequence)) {
            return ''
        }
        // For example, a resource part "loadbalancer/app/web/abc" splits into four segments, and
        // index 2 gives "web". Fewer than three segments give an empty string.
        String[] resource = (arn as String).split(':')[-1].split('/')
        resource.length > 2 ? resource[2] : ''
    }
}
