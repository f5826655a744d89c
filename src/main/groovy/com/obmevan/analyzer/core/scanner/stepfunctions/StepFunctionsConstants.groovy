/*
 * Holds the names shared by Step Functions scanning: the key and default version, the two file
 * names that `register` treats specially, and the identifier script passed to
 * `AwsDocuments.srcFiles`.
 */
package com.obmevan.analyzer.core.scanner.stepfunctions

import com.obmevan.analyzer.core.dto.Rule

class StepFunctionsConstants {

    public static final String SFN_KEY = "StepFunctions"

    public static final String DEFAULT_PROJECT_VERSION = "v1"

    // File names of the state-machine definition and its IAM role documents.
    public static final String STATE_MACHINE_DEFINITION_FILE = "sfn-state-machine-definition.json"
    public static final String IAM_ROLE_FILE = "sfn-iam-role.json"

    /**
     * Only the reference is final, so entries can still be added to this map.
     */
    public static final Map<String, Rule> SFN_BUILT_IN_RULES = [:]

    /**
     * The script lists only the top-level files of `PROJECT_ROOT` and treats a null listing as
     * empty. `canScan` is true only when a file named `sfn-state-machine-definition` with one of
     * the listed extensions is present.
     */
    static final String IDENTIFIER_SCRIPT = '''
    // Every sfn-* document the AWS sync writes, as JSON or YAML; the primary one marks the project.
    def docs = (PROJECT_ROOT.listFiles() ?: []).findAll { f ->
        f.isFile() && f.name.startsWith('sfn-') && ['.json', '.yaml', '.yml'].any { f.name.endsWith(it) }
    }
    def primary = ['sfn-state-machine-definition']
    return [canScan: docs.any { f -> primary.any { f.name.startsWith(it + '.') } }, scanFiles: [srcFiles: docs]]
    '''
}
