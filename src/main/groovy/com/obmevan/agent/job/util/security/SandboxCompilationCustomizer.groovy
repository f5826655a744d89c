/*
 * Hooks SandboxAstTransformer into compilation and runs a new transformer over every class node
 * the compiler hands to this customizer.
 */
package com.obmevan.agent.job.util.security

import org.codehaus.groovy.ast.ClassNode
import org.codehaus.groovy.classgen.GeneratorContext
import org.codehaus.groovy.control.CompilePhase
import org.codehaus.groovy.control.SourceUnit
import org.codehaus.groovy.control.customizers.CompilationCustomizer

/**
 * Прикрепляет SandboxAstTransformer к каждому компилируемому классу.
 */
class SandboxCompilationCustomizer extends CompilationCustomizer {

    SandboxCompilationCustomizer() {
        // Canonicalization comes after semantic analysis, so class references are already
        // resolved.
        super(CompilePhase.CANONICALIZATION)
    }

    @Override
    void call(SourceUnit source, GeneratorContext context, ClassNode classNode) {
        // Each class gets its own transformer, built with that class's source unit.
        new SandboxAstTransformer(source).visitClass(classNode)
    }
}
