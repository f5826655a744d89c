/*
 * Shared base for declaration nodes that holds a name identifier, modifiers and annotations. Its
 * toMap adds these to the map built by the parent node, and subclasses extend that map by calling
 * it first.
 */
package com.obmevan.analyzer.core.model.ast.declarations

import com.obmevan.analyzer.core.model.ast.AstNodeBase
import com.obmevan.analyzer.core.model.ast.common.Annotation
import com.obmevan.analyzer.core.model.ast.common.Identifier
import com.obmevan.analyzer.core.model.ast.modifiers.ModifierSet

/**
 * Base class for all declaration nodes
 */
abstract class Declaration extends AstNodeBase {

    Identifier name
    ModifierSet modifiers = new ModifierSet()
    List<Annotation> annotations = []

    /**
     * Get the name as a simple string
     */
    String getSimpleName() {
        // Null when no identifier has been set.
        name?.text
    }

    @Override
    Map<String, Object> toMap() {
        def map = super.toMap()
        if (name) map.name = name.text
        // Empty modifier sets and annotation lists are left out, so the map only holds keys that
        // have content.
        if (modifiers && !modifiers.isEmpty()) map.modifiers = modifiers.toList()
        if (annotations && !annotations.isEmpty()) map.annotations = annotations.collect { it.toMap() }
        return map
    }
}
