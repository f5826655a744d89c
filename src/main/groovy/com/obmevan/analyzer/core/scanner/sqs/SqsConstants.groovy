/*
 * Holds the SQS scanner's shared constants, including the identifier script. That script lists
 * every sqs-* JSON or YAML file as a source, but only accepts the project when an sqs-queue.* file
 * is present.
 */
package com.obmevan.analyzer.core.scanner.sqs

import com.obmevan.analyzer.core.dto.Rule

public class SqsConstants {

    public static final String SQS_KEY = "Sqs"
    public static final String DEFAULT_PROJECT_VERSION = "v1"

    /**
     * The parser matches against this name to find the queue document that gets policy decoding.
     */
    public static final String SQS_QUEUE_FILE = "sqs-queue.json"

    /**
     * Empty, so no built-in rules are passed in unless other code fills this shared map.
     */
    public static final Map<String, Rule> SQS_BUILT_IN_RULES = [:]

    // Project identifier: every sqs-* document (JSON or YAML) written by the AWS sync.
    static final String IDENTIFIER_SCRIPT = '''
    // Every sqs-* document the AWS sync writes, as JSON or YAML; the primary one marks the project.
    def docs = (PROJECT_ROOT.listFiles() ?: []).findAll { f ->
        f.isFile() && f.name.startsWith('sqs-') && ['.json', '.yaml', '.yml'].any { f.name.endsWith(it) }
    }
    def primary = ['sqs-queue']
    return [canScan: docs.any { f -> primary.any { f.name.startsWith(it + '.') } }, scanFiles: [srcFiles: docs]]
    '''
}
