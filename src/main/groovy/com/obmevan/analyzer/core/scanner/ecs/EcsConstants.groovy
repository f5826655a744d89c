/*
 * Holds the fixed values the ECS scanner uses: the project key and version, the three document
 * names the parser classifies by, an empty built-in rule map, and a detection script. The script
 * lists top-level files under PROJECT_ROOT named ecs-* and ending in .json, .yaml or .yml. It
 * reports canScan only when one of them starts with "ecs-task-definition.".
 */
package com.obmevan.analyzer.core.scanner.ecs

import com.obmevan.analyzer.core.dto.Rule

class EcsConstants {
	public static final String ECS_KEY = "Ecs"
	public static final String DEFAULT_PROJECT_VERSION = "v1"

	/**
	 * The parser compares a document's registered name to these with equals, so any other spelling
	 * or extension matches no case.
	 */
	public static final String TASK_DEFINITION_FILE = "ecs-task-definition.json"
	public static final String SERVICE_FILE = "ecs-service.json"
	public static final String IAM_ROLE_FILE = "ecs-iam-role.json"

	// No built-in rules for ECS.
	public static final Map<String, Rule> ECS_BUILT_IN_RULES = [:]

	// Project-detection script: lists the ecs-* JSON/YAML documents; an
	// ecs-task-definition document marks the project.
	static final String IDENTIFIER_SCRIPT = """
    // Every ecs-* document the AWS sync writes, as JSON or YAML; the primary one marks the project.
    def docs = (PROJECT_ROOT.listFiles() ?: []).findAll { f ->
        f.isFile() && f.name.startsWith('ecs-') && ['.json', '.yaml', '.yml'].any { f.name.endsWith(it) }
    }
    def primary = ['ecs-task-definition']
    return [canScan: docs.any { f -> primary.any { f.name.startsWith(it + '.') } }, scanFiles: [srcFiles: docs]]
    """
}
