/*
 * Models the this keyword as a childless expression printed as this.
 */
package com.obmevan.analyzer.core.model.ast.expressions

class ThisExpression extends Expression {
    @Override
    String toString() {
        return "this"
    }
}
