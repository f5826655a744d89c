/*
 * Fixed values for the ELB scanner: the project type and version stamped on an accepted project,
 * the synced document names, an empty built-in rule map, and the identifier script.
 */
package com.obmevan.analyzer.core.scanner.elb

import com.obmevan.analyzer.core.dto.Rule

public class ElbConstants {
    public static final String ELB_KEY = 'Elb'
    public static final String DEFAULT_PROJECT_VERSION = 'v1'

    /**
     * In the identifier script, any elb-load-balancer document in JSON or YAML marks an ELB
     * project; other elb- files only join the scan.
     */
    public static final String LOAD_BALANCER_FILE = 'elb-load-balancer.json'
    public static final String LISTENERS_FILE = 'elb-listeners.json'
    public static final String TARGET_GROUPS_FILE = 'elb-target-groups.json'

    public static final Map<String, Rule> ELB_BUILT_IN_RULES = [ : ]

    // Identifier script passed to LanguageIdentifier.canScan
    static final String IDENTIFIER_SCRIPT = """
    // Every elb-* document the AWS sync writes, as JSON or YAML; the primary one marks the project.
    def docs = (PROJECT_ROOT.listFiles() ?: []).findAll { f ->
        f.isFile() && f.name.startsWith('elb-') && ['.json', '.yaml', '.yml'].any { f.name.endsWith(it) }
    }
    def primary = ['elb-load-balancer']
    return [canScan: docs.any { f -> primary.any { f.name.startsWith(it + '.') } }, scanFiles: [srcFiles: docs]]
    """
}
