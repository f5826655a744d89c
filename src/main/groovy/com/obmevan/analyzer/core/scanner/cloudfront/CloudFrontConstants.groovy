package com.obmevan.analyzer.core.scanner.cloudfront

import com.obmevan.analyzer.core.dto.Rule

/**
 * Single source of truth for the AWS CloudFront scanner's own constants: its project key, version
 * and built-in rule map (empty -- user-defined rules carry the checks).
 *
 * <p>The config-document <em>identification</em> (which files make the CloudFront document-set:
 * every {@code cloudfront-*.json|.yaml|.yml} under the project root) is expressed as the scanner's
 * {@code IDENTIFIER_SCRIPT} and run through
 * {@link com.obmevan.analyzer.core.evaluate.LanguageIdentifier}.</p>
 */
class CloudFrontConstants {

	/**
	 * The Integral Zone CloudFront scanner key.
	 */
	public static final String CLOUDFRONT_KEY = "CloudFront"

	/**
	 * The default CloudFront project version when not specified otherwise.
	 */
	public static final String DEFAULT_PROJECT_VERSION = "v1"

	/**
	 * The JSON CloudFront distribution settings document under the project root.
	 */
	public static final String DISTRIBUTION_FILE = "cloudfront-distribution.json"

	/**
	 * The built-in rules supported by the Integral Zone CloudFront scanner, keyed by rule code.
	 * Empty -- user-defined rules carry all checks for this scanner.
	 */
	public static final Map<String, Rule> CLOUDFRONT_BUILT_IN_RULES = [:]

	/**
	 * The groovy script that identifies whether a project contains CloudFront configuration, i.e.
	 * carries {@code cloudfront-*} documents. The primary file is {@code cloudfront-distribution};
	 * every {@code cloudfront-*} config document (JSON or YAML) is selected as a source file.
	 *
	 * @see com.obmevan.analyzer.core.evaluate.LanguageIdentifier
	 */
	static final String IDENTIFIER_SCRIPT = """
    // Every cloudfront-* document the AWS sync writes, as JSON or YAML; the primary one marks the project.
    def docs = (PROJECT_ROOT.listFiles() ?: []).findAll { f ->
        f.isFile() && f.name.startsWith('cloudfront-') && ['.json', '.yaml', '.yml'].any { f.name.endsWith(it) }
    }
    def primary = ['cloudfront-distribution']
    return [canScan: docs.any { f -> primary.any { f.name.startsWith(it + '.') } }, scanFiles: [srcFiles: docs]]
    """
}
