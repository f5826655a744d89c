/*
 * Turns AST nodes and plain maps into JSON: each node is first reduced to a map by its own toMap,
 * and the map is then written with one shared Jackson ObjectMapper. The constructor configures
 * that mapper once. The pretty and compact variants work on copies, so their indentation setting
 * never leaks into the shared instance. A null input, or an empty map, yields a null string or
 * skips the file write instead of throwing, while Jackson and file I/O errors propagate to the
 * caller.
 */
package com.obmevan.analyzer.core.model.serialization

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.obmevan.analyzer.core.model.ast.AstNode
import com.obmevan.analyzer.core.model.ast.CompilationUnit

/**
 * Service for serializing AST structures to JSON
 */
class AstSerializer {
    private final ObjectMapper mapper

    AstSerializer() {
        this.mapper = new ObjectMapper()
        configureMapper()
    }

    /**
     * Configure the ObjectMapper with appropriate settings
     */
    private void configureMapper() {
        // Indentation is the shared default, so serialize and serializeMap already produce
        // pretty-printed JSON.
        mapper.enable(SerializationFeature.INDENT_OUTPUT)
        // Values with no serializable properties inside a node map are written as {} instead of
        // raising an exception.
        mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
        // Dates are written as ISO-8601 text rather than numeric epoch timestamps.
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
    }

    /**
     * Serialize an AST node to JSON string
     * @param node The AST node to serialize
     * @return JSON string representation of the node
     */
    String serialize(AstNode node) {
        if (!node) {
            return null
        }

        return mapper.writeValueAsString(node.toMap())
    }

    /**
     * Serialize a compilation unit to JSON string
     * @param compilationUnit The compilation unit to serialize
     * @return JSON string representation of the compilation unit
     */
    String serialize(CompilationUnit compilationUnit) {
        if (!compilationUnit) {
            return null
        }

        return serialize((AstNode) compilationUnit)
    }

    /**
     * Serialize an AST node to JSON file
     * @param node The AST node to serialize
     * @param outputFile The output file
     */
    void serializeToFile(AstNode node, File outputFile) {
        if (!node || !outputFile) {
            return
        }

        // Replaces any existing file content with the JSON text.
        outputFile.text = serialize(node)
    }

    /**
     * Serialize a compilation unit to JSON file
     * @param compilationUnit The compilation unit to serialize
     * @param outputFile The output file
     */
    void serializeToFile(CompilationUnit compilationUnit, File outputFile) {
        serializeToFile((AstNode) compilationUnit, outputFile)
    }

    /**
     * Convert an AST node to a Map
     * @param node The AST node
     * @return Map representation of the node
     */
    Map<String, Object> toMap(AstNode node) {
        return node?.toMap()
    }

    /**
     * Serialize an AST node to pretty-printed JSON
     * @param node The AST node
     * @param indent Number of spaces for indentation (not applied; the mapper's default indentation is used)
     * @return Formatted JSON string
     */
    String serializePretty(AstNode node, int indent = 2) {
        if (!node) {
            return null
        }

        // The copy keeps the shared mapper untouched; enabling indentation here repeats the shared
        // default.
        def prettyMapper = mapper.copy()
        prettyMapper.enable(SerializationFeature.INDENT_OUTPUT)

        return prettyMapper.writeValueAsString(node.toMap())
    }

    /**
     * Serialize an AST node to compact JSON (no pretty printing)
     * @param node The AST node
     * @return Compact JSON string
     */
    String serializeCompact(AstNode node) {
        if (!node) {
            return null
        }

        // Disabling indentation on the shared mapper instead would make every later serialize call
        // compact as well.
        def compactMapper = mapper.copy()
        compactMapper.disable(SerializationFeature.INDENT_OUTPUT)

        return compactMapper.writeValueAsString(node.toMap())
    }

    /**
     * Serialize a map of data to JSON
     * @param map The map to serialize
     * @return JSON string representation
     */
    String serializeMap(Map<String, Object> map) {
        // Groovy truth treats an empty map as false, so [:] returns null rather than "{}".
        if (!map) {
            return null
        }

        return mapper.writeValueAsString(map)
    }

    /**
     * Serialize a map to JSON file
     * @param map The map to serialize
     * @param outputFile The output file
     */
    void serializeMapToFile(Map<String, Object> map, File outputFile) {
        // An empty map also stops here, so no file is created or overwritten.
        if (!map || !outputFile) {
            return
        }

        outputFile.text = serializeMap(map)
    }
}
