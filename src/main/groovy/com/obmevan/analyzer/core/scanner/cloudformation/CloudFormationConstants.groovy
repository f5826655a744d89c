/*
 * Holds the CloudFormation scanner's fixed template keys, default project version, stack metadata
 * file name and built-in rule map, plus a Groovy identification script kept as text. The script
 * marks a project scannable when template.yaml, template.yml or template.json sits directly in
 * PROJECT_ROOT. It collects every YAML/JSON file below the root, dropping files whose parent
 * directories include a skipped folder name; the file's own name is not checked against that list.
 */
package com.obmevan.analyzer.core.scanner.cloudformation

import com.obmevan.analyzer.core.dto.Rule

class CloudFormationConstants {
    public static final String CLOUDFORMATION_KEY = "CloudFormation"
    public static final String DEFAULT_PROJECT_VERSION = "v1"

    public static final String FORMAT_VERSION_KEY = "AWSTemplateFormatVersion"
    public static final String RESOURCES_KEY = "Resources"
    public static final String TRANSFORM_KEY = "Transform"

    public static final String STACK_METADATA_FILE = ".izstack.json"

    /**
     * Starts empty and mutable, and the CloudFormation scanner passes it to the rules evaluator as
     * the built-in rule set.
     */
    public static final Map<String, Rule> CLOUDFORMATION_BUILT_IN_RULES = [:]

    // Project identification (scanScript)
    final static String IDENTIFIER_SCRIPT = """
    import org.apache.commons.io.FileUtils
    
    // A SAM/CloudFormation project has a root template; every YAML/JSON file outside
    // dependency and build output is a candidate (the parser keeps real templates and
    // the .izstack.json sidecar the stack sync writes).
    boolean canScan = ['template.yaml', 'template.yml', 'template.json'].any { new File(PROJECT_ROOT, it).isFile() }
    def skip = ['.git', 'node_modules', '.aws-sam', 'cdk.out']
    def srcFiles = FileUtils.listFiles(PROJECT_ROOT, ['yaml', 'yml', 'json'] as String[], true).findAll { f ->
        def rel = PROJECT_ROOT.toPath().relativize(f.toPath())
        !(0..<rel.getNameCount() - 1).any { i -> skip.contains(rel.getName(i).toString()) }
    }
    return [canScan: canScan, scanFiles: [srcFiles: srcFiles]]
    """
}
