/*
 * Maps each key and list item of a parsed JSON document to the 1-based source line where it
 * appears, keyed by paths like "a.b[0].c". index first builds the map from a snakeyaml node tree
 * composed from the joined lines, whose start marks give exact positions. If composing throws, it
 * walks the already-parsed json value and searches the raw lines for quoted keys instead.
 * resolveLine then looks a path up in that map, dropping trailing segments until some ancestor has
 * a line.
 */
package com.obmevan.analyzer.core.evaluate

import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.ScalarNode
import org.yaml.snakeyaml.nodes.SequenceNode
import java.util.regex.Pattern

class JsonPathLocator {

    /**
     * Maps JSON paths to their 1-based line numbers in the source.
     * Paths use dot-notation for object keys and "[n]" for list items, e.g. "a.b[0].c".
     * Tries snakeyaml first (exact); on failure falls back to a text scan.
     */
    static Map<String, Integer> index(def json, List<String> lines) {
        Map<String, Integer> result = [:]
        try {
            // JSON syntax parses as YAML, so the composed node tree carries start marks for every
            // key and item.
            indexNode(new Yaml().compose(new StringReader(lines.join('\n'))), '', result)
            return result
        } catch (Exception ignored) {
            // A failed compose may have left partial entries, so the fallback starts from an empty
            // map.
            result.clear()
        }
        traverse(json, '', lines, 0, result)
        return result
    }

    static void indexNode(Node node, String path, Map<String, Integer> result) {
        if (node instanceof MappingNode) {
            node.value.each { tuple ->
                if (!(tuple.keyNode instanceof ScalarNode)) return
                String key = tuple.keyNode.value
                String currentPath = path ? "${path}.${key}" : key
                // Start marks are 0-based, hence +1; the entry records the key's line, not the
                // value's.
                result[currentPath] = tuple.keyNode.startMark.line + 1
                indexNode(tuple.valueNode, currentPath, result)
            }
        } else if (node instanceof SequenceNode) {
            node.value.eachWithIndex { Node item, int idx ->
                String currentPath = "${path}[${idx}]"
                result[currentPath] = item.startMark.line + 1
                indexNode(item, currentPath, result)
            }
        }
    }

    private static void traverse(def node, String path, List<String> lines, int startLine, Map<String, Integer> result) {
        if (node instanceof Map) {
            node.each { k, v ->
                int line = findLineScoped(k, lines, startLine)
                if (line != -1) {
                    String currentPath = path ? "${path}.${k}" : k
                    result[currentPath] = line
                    traverse(v, currentPath, lines, line, result)
                }
            }
        } else if (node instanceof List) {
            // Each item searches after the last line found in the item before it.
            int itemStart = startLine
            node.eachWithIndex { item, idx ->
                String itemPath = "${path}[${idx}]"
                traverse(item, itemPath, lines, itemStart, result)
                itemStart = result.findAll { it.key.startsWith(itemPath) }.values().max() ?: itemStart
            }
        }
    }

    private static int findLineScoped(String key, List<String> lines, int startLine) {
        def pattern = ~/"${Pattern.quote(key)}"\s*:/
        for (int i = startLine; i < lines.size(); i++) {
            if (lines[i] =~ pattern) return i + 1
        }
        return -1
    }

    /**
     * Walks up the path hierarchy until a mapped line is found.
     * Never fails — always returns at least line 1.
     */
    static int resolveLine(Map<String, Integer> index, String path) {
        if (!index || !path) return 1
        // Only dots split the path, so "a.b[0].c" tries "a.b[0].c", then "a.b[0]", then "a".
        def parts = path.split('\\.')
        for (int i = parts.length; i > 0; i--) {
            def line = index.get(parts[0..<i].join('.'))
            if (line != null) return line
        }
        return 1
    }
}
