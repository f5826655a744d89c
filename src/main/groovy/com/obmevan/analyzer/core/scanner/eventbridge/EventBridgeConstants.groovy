/*
 * Holds the values the EventBridge scanner uses to mark a project: the type and version it writes
 * into the analysis, the built-in rule map passed to the evaluator with custom rules, and a script
 * that decides whether a directory is scannable.
 */
package com.obmevan.analyzer.core.scanner.eventbridge

import com.obmevan.analyzer.core.dto.Rule

/**
 * Constants used throughout the EventBridge scanning process.
 */
class EventBridgeConstants {

    /** Identifier for the EventBridge project type. */
    public static final String EVENTBRIDGE_KEY = "EventBridge"

    /** Default project version used when not otherwise specified. */
    public static final String DEFAULT_PROJECT_VERSION = "v1"

    /** Primary document of an eventbridge project: a bus. */
    public static final String BUS_FILE = "eventbridge-bus.json"

    /** Companion document: the rules filed against that bus. */
    public static final String RULES_FILE = "eventbridge-rules.json"

    /** Built-in rules for EventBridge projects, keyed by name. */
    public static final Map<String, Rule> EVENTBRIDGE_BUILT_IN_RULES = [:]

    /**
     * Only top-level files are checked, and a null listing becomes an empty list; a directory
     * holding only eventbridge-rules.json lists it in srcFiles yet returns canScan false, since no
     * name starts with eventbridge-bus.
     */
    static final String IDENTIFIER_SCRIPT = '''
    // Every eventbridge-* document the AWS sync writes, as JSON or YAML; the primary one marks the project.
    def docs = (PROJECT_ROOT.listFiles() ?: []).findAll { f ->
        f.isFile() && f.name.startsWith('eventbridge-') && ['.json', '.yaml', '.yml'].any { f.name.endsWith(it) }
    }
    def primary = ['eventbridge-bus']
    return [canScan: docs.any { f -> primary.any { f.name.startsWith(it + '.') } }, scanFiles: [srcFiles: docs]]
    '''
}
