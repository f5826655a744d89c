/*
 * Finds Spring application or bootstrap config files among candidate files and turns each into a
 * map of file details plus a flat list of key entries. parseFiles filters and sorts the
 * candidates, and parseFile reads each one as UTF-8, takes a profile from the file name and hands
 * the text to the properties or YAML reader. A file whose parsing throws is logged and left out.
 * Both readers emit the same entry shape (key, normalized key, value, 1-based line, profile), so
 * keys from either format can be matched.
 */
package com.obmevan.analyzer.core.scanner.java

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.ScalarNode
import org.yaml.snakeyaml.nodes.SequenceNode

class SpringConfigParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(SpringConfigParser)

    /**
     * Group 2 holds the profile suffix with its dash, so "application-dev.yml" gives "-dev" and
     * "bootstrap.properties" gives no group 2.
     */
    private static final String FILE_PATTERN = '^(application|bootstrap)(-[\\w.-]+)?\\.(properties|ya?ml)$'

    static List<Map> parseFiles(File projectRoot, List<File> candidates) {
        def files = candidates.findAll { it.isFile() && it.name ==~ FILE_PATTERN }
                .sort { it.absolutePath }
        return files.collect { parseFile(projectRoot, it) }.findAll { it != null }
    }

    static Map parseFile(File projectRoot, File file) {
        String src = file.getText('UTF-8')
        String relative = projectRoot.toPath().relativize(file.toPath()).toString().replace('\\', '/')

        def m = file.name =~ FILE_PATTERN
        // group() needs a successful find() first, which sets the matcher's groups.
        m.find()
        String fileProfile = m.group(2) ? m.group(2).substring(1) : null

        // The pattern only admits .properties, .yml and .yaml, so anything that is not .properties
        // is YAML.
        boolean yaml = !file.name.endsWith('.properties')
        List entries = null
        try {
            entries = yaml ? yamlEntries(src, fileProfile)
                    : propertiesEntries(src, fileProfile)
        } catch (Exception e) {
            LOGGER.warn("Skipping ${file.absolutePath}: ${e.message}")
            return null
        }

        return [
                filePath    : file.absolutePath,
                fileName    : file.name,
                relativePath: relative,
                sourceCode  : src,
                sourceLines : src.readLines(),
                isTest      : JavaRules.isTestPath(relative),
                format      : yaml ? 'yaml' : 'properties',
                entries     : entries
        ]
    }

    static String normalize(String key) {
        // Removing dashes and underscores makes "Server.Max-Http_Size" and "server.maxhttpsize"
        // equal, while the dots stay.
        key == null ? null : key.toLowerCase().replaceAll('[-_]', '')
    }

    /** Properties files use the standard Properties parser (escapes + multi-line values). */
    static List<Map> propertiesEntries(String src, String profile) {
        List entries = []
        def lines = src.readLines()
        int i = 0
        while (i < lines.size()) {
            // Kept so that a value spread over several lines reports the line where it began.
            Integer start = i
            String logical = lines[i]
            // an odd number of trailing backslashes continues the value on the next line; a comment
            // line is never continued
            while (!(logical =~ /^\s*[#!]/) && (logical =~ /(\\+)$/).with { it.find() && it.group(1).length() % 2 == 1 }
                    && i + 1 < lines.size()) {
                // Drops the continuation backslash and the next line's leading spaces before
                // joining.
                logical = logical.substring(0, logical.length() - 1) + lines[++i].replaceAll(/^\s+/, '')
            }
            i++
            String trimmed = logical.trim()
            if (!trimmed || trimmed.startsWith('#') || trimmed.startsWith('!')) continue
            def props = new Properties()
            // Each logical line is loaded on its own so its entries carry their own line number,
            // while Properties still handles escapes and separators.
            props.load(new StringReader(logical))
            props.stringPropertyNames().each { k ->
                entries.add([key: k, normalizedKey: normalize(k),
                             value: props.getProperty(k), line: start + 1, profile: profile])
            }
        }
        entries
    }

    /** YAML files are flattened so all keys share the dotted shape of properties keys. */
    static List<Map> yamlEntries(String src, String fileProfile) {
        List entries = []
        // composeAll returns node trees rather than built objects, which keeps the start marks
        // used for line numbers.
        def yaml = new Yaml(new SafeConstructor(new LoaderOptions()))
        yaml.composeAll(new StringReader(src)).each { Node doc ->
            def docEntries = []
            flatten(doc, '', docEntries)
            // spring.config.activate.on-profile or spring.profiles in the doc scopes its keys
            String profile = docEntries.find {
                // Matching on normalized keys also catches spellings such as on_profile, and an
                // empty or missing value falls back to the file's profile.
                it.normalizedKey in ['spring.config.activate.onprofile', 'spring.profiles']
            }?.value ?: fileProfile
            docEntries.each { it.profile = profile }
            entries.addAll(docEntries)
        }
        entries
    }

    private static void flatten(Node node, String prefix, List out) {
        if (node instanceof MappingNode) {
            node.value.each { tuple ->
                if (!(tuple.keyNode instanceof ScalarNode)) return
                String k = tuple.keyNode.value
                String key = prefix ? prefix + '.' + k : k
                if (tuple.valueNode instanceof ScalarNode) {
                    out.add([key: key, normalizedKey: normalize(key),
                             value: tuple.valueNode.value,
                             line: tuple.keyNode.startMark.line + 1])
                } else {
                    flatten(tuple.valueNode, key, out)
                }
            }
        } else if (node instanceof SequenceNode) {
            node.value.eachWithIndex { Node item, int idx ->
                String key = prefix + '[' + idx + ']'
                if (item instanceof ScalarNode) {
                    out.add([key: key, normalizedKey: normalize(key),
                             value: item.value, line: item.startMark.line + 1])
                } else {
                    flatten(item, key, out)
                }
            }
        }
    }
}
