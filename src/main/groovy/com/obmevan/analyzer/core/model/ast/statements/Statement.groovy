package com.obmevan.analyzer.core.model.ast.statements

import com.obmevan.analyzer.core.model.ast.AstNodeBase

/**
 * Base of all statement nodes.
 */
abstract class Statement extends AstNodeBase {
}
