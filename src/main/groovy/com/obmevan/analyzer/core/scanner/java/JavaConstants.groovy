/*
 * Holds the Java scanner's constants, including the Groovy script that LanguageIdentifier
 * evaluates with PROJECT_ROOT bound. The script accepts a project holding .java files anywhere
 * under its root and lists them as srcFiles, with every .properties, .yml and .yaml file as
 * configFiles for SpringConfigParser.
 */
package com.obmevan.analyzer.core.scanner.java

import com.obmevan.analyzer.core.dto.Rule

class JavaConstants {
    public static final Map<String, Rule> JAVA_BUILT_IN_RULES = [:]

    static final String JAVA_KEY = "java"
    static final String DEFAULT_PROJECT_VERSION = "1.0.0"
    static final String JAVA_FILES = "JAVA_FILES"
    static final String JAVA_RESOURCES = "JAVA_RESOURCES"

    static final String IDENTIFIER_SCRIPT = '''
        import org.apache.commons.io.FileUtils

        Collection<File> srcFiles = FileUtils.listFiles(PROJECT_ROOT, new String[] { 'java' }, true)
        Collection<File> configFiles = FileUtils.listFiles(PROJECT_ROOT, new String[] { 'properties', 'yml', 'yaml' }, true)

        return [canScan: !srcFiles.isEmpty(), scanFiles: [srcFiles: srcFiles, configFiles: configFiles]]
    '''
}
