package com.obmevan.analyzer.core.scanner.codebuild

import com.obmevan.analyzer.core.dto.Rule

/**
 * Single source of truth for the AWS CodeBuild scanner's own constants: its project key, version
 * and built-in rule map (empty -- user-defined rules carry the checks).
 *
 * <p>The config-document <em>identification</em> (which files make the CodeBuild document-set:
 * every {@code codebuild-*.json|.yaml|.yml} under the project root) is expressed as the scanner's
 * {@code IDENTIFIER_SCRIPT} and run through
 * {@link com.obmevan.analyzer.core.evaluate.LanguageIdentifier}.</p>
 */
class CodeBuildConstants {

	/**
	 * The Integral Zone CodeBuild scanner key.
	 */
	public static final String CODEBUILD_KEY = "CodeBuild"

	/**
	 * The default CodeBuild project version when not specified otherwise.
	 */
	public static final String DEFAULT_PROJECT_VERSION = "v1"

	/**
	 * The JSON CodeBuild project document under the project root, read by the configuration parser.
	 */
	public static final String PROJECT_FILE = "codebuild-project.json"

	/**
	 * The built-in rules supported by the Integral Zone CodeBuild scanner, keyed by rule code.
	 * Empty -- user-defined rules carry all checks for this scanner.
	 */
	public static final Map<String, Rule> CBD_BUILT_IN_RULES = [:]

	/**
	 * The groovy script that identifies whether a project contains CodeBuild configuration, i.e.
	 * carries {@code codebuild-*} documents. The primary file is {@code codebuild-project};
	 * every {@code codebuild-*} config document (JSON or YAML) is selected as a source file.
	 *
	 * @see com.obmevan.analyzer.core.evaluate.LanguageIdentifier
	 */
	static final String IDENTIFIER_SCRIPT = """
    // Every codebuild-* document the AWS sync writes, as JSON or YAML; the primary one marks the project.
    def docs = (PROJECT_ROOT.listFiles() ?: []).findAll { f ->
        f.isFile() && f.name.startsWith('codebuild-') && ['.json', '.yaml', '.yml'].any { f.name.endsWith(it) }
    }
    def primary = ['codebuild-project']
    return [canScan: docs.any { f -> primary.any { f.name.startsWith(it + '.') } }, scanFiles: [srcFiles: docs]]
    """
}
