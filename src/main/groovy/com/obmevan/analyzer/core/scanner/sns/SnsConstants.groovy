/*
 * Holds the SNS scanner's fixed values: the project type and version set when the identifier
 * script reports canScan, the topic file name the parser matches, and that script, which collects
 * sns-* JSON/YAML files and marks the project only when one starts with sns-topic followed by a
 * dot.
 */
package com.obmevan.analyzer.core.scanner.sns

import com.obmevan.analyzer.core.dto.Rule

class SnsConstants {
    public static final String SNS_KEY = "Sns"
    public static final String DEFAULT_PROJECT_VERSION = "v1"
    //  Topic config is one sns-topic.json (carries the subscriptions array)
    public static final String TOPIC_FILE = "sns-topic.json"
    //  Built-in rules for SNS
    public static final Map<String, Rule> SNS_BUILT_IN_RULES = [:]
    //  Selects the sns-* documents; the project is scannable when an sns-topic document is present.
    static final String IDENTIFIER_SCRIPT = '''
    // Every sns-* document the AWS sync writes, as JSON or YAML; the primary one marks the project.
    def docs = (PROJECT_ROOT.listFiles() ?: []).findAll { f ->
        f.isFile() && f.name.startsWith('sns-') && ['.json', '.yaml', '.yml'].any { f.name.endsWith(it) }
    }
    def primary = ['sns-topic']
    return [canScan: docs.any { f -> primary.any { f.name.startsWith(it + '.') } }, scanFiles: [srcFiles: docs]]
    '''
}
