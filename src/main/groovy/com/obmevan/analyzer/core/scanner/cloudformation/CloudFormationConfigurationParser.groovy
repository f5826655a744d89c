/*
 * Collects CloudFormation or SAM templates under the project root and publishes them through lists
 * and maps that are shared by reference with the Analysis's parsedConfiguration. The two-argument
 * constructor must run before parse, because it registers those collections and an
 * IamPolicyAnalyzer; parse then fills them in place. Each file is read as JSON or YAML, checked
 * with isCloudFormation, and recorded by register. A stack metadata file is merged into STACK
 * instead, and files that fail to parse or fail the check are skipped with a debug log. The nested
 * constructor classes turn YAML short-form intrinsic tags into long-form single-key maps.
 */
package com.obmevan.analyzer.core.scanner.cloudformation

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.evaluate.JsonPathLocator
import com.obmevan.analyzer.core.parser.IZParser
import com.obmevan.analyzer.core.scanner.aws.AwsDocuments
import com.obmevan.analyzer.core.scanner.aws.iam.IamPolicyAnalyzer

import groovy.json.JsonSlurper
import groovy.util.logging.Slf4j
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.Construct
import org.yaml.snakeyaml.constructor.SafeConstructor
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.ScalarNode
import org.yaml.snakeyaml.nodes.SequenceNode

/**
 * Parses CloudFormation templates and the stack metadata file into Analysis.parsedConfiguration
 * under the keys TEMPLATES, RESOURCES, INSTANCES_METADATA and STACK. Every template and resource
 * gets an INSTANCES_METADATA entry holding the line index and path of its file.
 */
@Slf4j
class CloudFormationConfigurationParser implements IZParser {

    /**
     * These collections are the same objects put into parsedConfiguration, so they must be mutated
     * rather than reassigned, or the analysis would keep the old empty ones.
     */
    List TEMPLATES = []
    List RESOURCES = []
    Map INSTANCES_METADATA = [:]
    Map STACK = [:]
    File projectRoot
    Analysis analysis

    /**
     * Registers nothing in any analysis, and leaves projectRoot and analysis unset; the static
     * parseTemplate and isCloudFormation need no instance state.
     */
    CloudFormationConfigurationParser() {}

    CloudFormationConfigurationParser(File projectRoot, Analysis analysis) {
        this.projectRoot = projectRoot
        this.analysis = analysis
        this.analysis.parsedConfiguration.put('TEMPLATES', TEMPLATES)
        this.analysis.parsedConfiguration.put('RESOURCES', RESOURCES)
        this.analysis.parsedConfiguration.put('INSTANCES_METADATA', INSTANCES_METADATA)
        this.analysis.parsedConfiguration.put('STACK', STACK)
        // Shared IAM policy analyzer.
        this.analysis.parsedConfiguration.put('IAM', new IamPolicyAnalyzer())
    }

    def parse() {
        // The return statements inside this closure only end the current file's iteration, not
        // parse itself.
        AwsDocuments.srcFiles(projectRoot, analysis, 'cfn', CloudFormationConstants.IDENTIFIER_SCRIPT).each { file ->
            if (file.name == CloudFormationConstants.STACK_METADATA_FILE) {
                parseStackMetadata(file)
                return
            }
            try {
                def parsed = parseTemplate(file)
                // An empty YAML file loads as null and a top-level list loads as a List; both fail
                // the Map test and are skipped silently.
                if (!isCloudFormation(parsed)) return
                register(file, parsed)
            } catch(Exception parseError) {
                log.debug("Skipping ${file.name}: ${parseError.message}")
            }
        }
    }

    private def parseStackMetadata(File sidecar) {
        try {
            def parsed = new JsonSlurper().parse(sidecar)
            // A JSON array or scalar is ignored, and if several metadata files turn up, later keys
            // overwrite earlier ones.
            if (parsed instanceof Map) STACK.putAll(parsed)
        } catch(Exception metaError) {
            log.debug("Ignoring unparseable ${sidecar.name}: ${metaError.message}")
        }
    }

    static def parseTemplate(File file) {
        if (file.name.toLowerCase().endsWith('.json')) {
            return new JsonSlurper().parse(file)
        }
        LoaderOptions options = new LoaderOptions()
        // A repeated key makes load throw, which parse catches, so the whole file is skipped.
        options.allowDuplicateKeys = false
        Yaml yaml = new Yaml(new IntrinsicAwareConstructor(options))
        return file.withInputStream { yaml.load(it) }
    }

    static boolean isCloudFormation(def parsed) {
        if (!(parsed instanceof Map)) return false
        if (!parsed.containsKey(CloudFormationConstants.RESOURCES_KEY)) return false
        // A template with a format version or Transform header and a Resources key is accepted no
        // matter what its resources contain.
        if (parsed.containsKey(CloudFormationConstants.FORMAT_VERSION_KEY)
            || parsed.containsKey(CloudFormationConstants.TRANSFORM_KEY)) return true
        // No CFN/SAM header: accept only if the resources carry `::`-style types.
        return looksLikeResourceMap(parsed[CloudFormationConstants.RESOURCES_KEY])
    }

    private static boolean looksLikeResourceMap(def resources) {
        if (!(resources instanceof Map) || resources.isEmpty()) return false
        // One matching entry is enough: {Bucket: {Type: 'AWS::S3::Bucket'}, Note: 'x'} passes,
        // while {Bucket: {Type: 'bucket'}} fails.
        return resources.values().any { it instanceof Map && (it['Type'] as String)?.contains('::') }
    }

    private def register(File file, def parsed) {
        // Ids are random, so they differ on every run; resources link back to their template only
        // through templateId.
        String templateId = UUID.randomUUID().toString()
        // The line index is built once per file and shared by the template entry and every
        // resource entry from that file.
        Map index = safeIndex(parsed, file)
        TEMPLATES.add([id: templateId, instance: parsed, path: file.toString()])
        INSTANCES_METADATA.put(templateId, [index: index, path: file.toString()])
        parsed[CloudFormationConstants.RESOURCES_KEY]?.each { logicalId, resource ->
            if (!(resource instanceof Map)) return
            String resourceId = UUID.randomUUID().toString()
            RESOURCES.add([
                    id: resourceId, templateId: templateId, logicalId: logicalId,
                    type: resource['Type'], properties: resource['Properties'] ?: [:], instance: resource
            ])
            INSTANCES_METADATA.put(resourceId, [index: index, path: file.toString()])
        }
    }

    private static Map safeIndex(def parsed, File file) {
        try {
            // On any failure the template is still registered, just with an empty index.
            return JsonPathLocator.index(parsed, file.readLines())
        } catch(Exception ignored) { return [:] }
    }

    // ---------------------------------------------------------------------------------------
    // CloudFormation intrinsic functions in YAML use short tags (!Ref, !Sub, !GetAtt, ...).
    // Every unrecognised tag is handled by IntrinsicConstruct, which strips the leading "!"
    // and wraps the operand under the matching long-form intrinsic key ("Fn::Sub",
    // "Fn::GetAtt"; "Ref" stays "Ref").
    // ---------------------------------------------------------------------------------------
    static class IntrinsicAwareConstructor extends SafeConstructor {

        IntrinsicAwareConstructor(LoaderOptions options) {
            super(options)
            // null tag == unrecognised / unlisted tag - route everything through our handler.
            this.yamlConstructors.put(null, new IntrinsicConstruct(this))
        }

        /**
         * These public wrappers let IntrinsicConstruct reach the constructor's protected construct
         * methods.
         */
        def buildScalar(ScalarNode node) { return constructScalar(node) }
        def buildSequence(SequenceNode node) { return constructSequence(node) }
        def buildMapping(MappingNode node) { return constructMapping(node) }
    }

    static class IntrinsicConstruct implements Construct {

        private final IntrinsicAwareConstructor owner

        IntrinsicConstruct(IntrinsicAwareConstructor owner) { this.owner = owner }

        @Override
        def construct(Node node) {
            String tag = node.tag.value
            String name = tag.startsWith('!') ? tag.substring(1) : tag
            // For example, !GetAtt becomes Fn::GetAtt, !Ref stays Ref, and a tag already written
            // as !Fn::Sub is kept as Fn::Sub.
            String key = name == 'Ref' || name.startsWith('Fn::') ? name : "Fn::${name}"
            def value
            if (node instanceof ScalarNode) {
                value = owner.buildScalar(node)
            } else if (node instanceof SequenceNode) {
                value = owner.buildSequence(node)
            } else if (node instanceof MappingNode) {
                value = owner.buildMapping(node)
            } else {
                // Any other node kind yields a null operand under the intrinsic key.
                value = null
            }
            // For example, !GetAtt Bucket.Arn becomes ['Fn::GetAtt': 'Bucket.Arn'], and a sequence
            // operand becomes a list under that key.
            return [(key): value]
        }

        /**
         * Nothing is done in the second step, since construct already returns the finished value.
         */
        @Override
        void construct2ndStep(Node node, def object) { /* no-op */ }
    }
}
