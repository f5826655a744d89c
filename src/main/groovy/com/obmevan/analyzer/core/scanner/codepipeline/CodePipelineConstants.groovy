/*
 * Holds the plugin's shared constants: its key and default version, the name of the primary
 * document, an initially empty built-in rule map, and the source of a Groovy script that decides
 * whether a project qualifies and lists its files.
 */
package com.obmevan.analyzer.core.scanner.codepipeline

import com.obmevan.analyzer.core.dto.Rule

class CodePipelineConstants {

    public static final String CODEPIPELINE_KEY = 'CodePipeline'
    public static final String DEFAULT_PROJECT_VERSION = 'v1'

    /** CodePipeline's primary document. */
    public static final String PIPELINE_FILE = 'codepipeline-pipeline.json'

    /** Built-in rules for this plugin. */
    public static final Map<String, Rule> CPL_BUILT_IN_RULES = [:]

    /**
     * Script deciding whether a project feeds this plugin. It expects one binding, PROJECT_ROOT
     * (the project root File), and returns canScan plus the files to scan.
     */
    static final String IDENTIFIER_SCRIPT = """
    // Every codepipeline-* document the AWS sync writes, as JSON or YAML; the primary one marks the project.
    def docs = (PROJECT_ROOT.listFiles() ?: []).findAll { f ->
        f.isFile() && f.name.startsWith('codepipeline-') && ['.json', '.yaml', '.yml'].any { f.name.endsWith(it) }
    }
    def primary = ['codepipeline-pipeline']
    return [canScan: docs.any { f -> primary.any { f.name.startsWith(it + '.') } }, scanFiles: [srcFiles: docs]]
    """
}
