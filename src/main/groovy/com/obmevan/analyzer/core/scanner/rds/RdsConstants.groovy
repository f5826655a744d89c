/*
 * Shared RDS names: the type and version given to a matched project, the three document names the
 * parser slots by, an empty built-in rule map and the detection script.
 */
package com.obmevan.analyzer.core.scanner.rds

import com.obmevan.analyzer.core.dto.Rule

class RdsConstants {

    public static final String RDS_KEY='Rds'

    public static final String DEFAULT_PROJECT_VERSION='v1'

    public static final String INSTANCE_FILE='rds-instance.json'
    public static final String CLUSTER_FILE='rds-cluster.json'
    public static final String ENGINE_SUPPORT_FILE='rds-engine-support.json'

    public static final Map<String,Rule> RDS_BUILT_IN_RULES=[:]

    /**
     * A root holding only rds-engine-support.json gives canScan false yet still lists that file;
     * adding rds-cluster.yaml makes it true.
     */
    static final String IDENTIFIER_SCRIPT='''
    // Every rds-* document the AWS sync writes, as JSON or YAML; the primary one marks the project.
    def docs = (PROJECT_ROOT.listFiles() ?: []).findAll { f ->
        f.isFile() && f.name.startsWith('rds-') && ['.json', '.yaml', '.yml'].any { f.name.endsWith(it) }
    }
    def primary = ['rds-instance', 'rds-cluster']
    return [canScan: docs.any { f -> primary.any { f.name.startsWith(it + '.') } }, scanFiles: [srcFiles: docs]]
    '''
}
