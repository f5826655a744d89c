/*
 * Builds GroovyShell instances whose compiled scripts go through the sandbox AST check and can be
 * stopped by a thread interrupt or a time limit. The one-argument overload uses SandboxGuard's
 * default timeout.
 */
package com.obmevan.agent.job.util.security

import groovy.transform.ThreadInterrupt
import groovy.transform.TimedInterrupt
import java.util.concurrent.TimeUnit
import org.codehaus.groovy.control.CompilerConfiguration
import org.codehaus.groovy.control.customizers.ASTTransformationCustomizer

/**
 * Фабрика GroovyShell с включённой SandboxAST-трансформацией и лимитом времени.
 */
final class GroovySandbox {

    private GroovySandbox() {
    }

    static GroovyShell createShell(Binding binding, long timeoutSeconds) {
        CompilerConfiguration config = new CompilerConfiguration()
        // TimedInterrupt makes a script throw a TimeoutException after timeoutSeconds.
        // ThreadInterrupt makes it check for and stop on a thread interrupt.
        config.addCompilationCustomizers(
                new SandboxCompilationCustomizer(),
                new ASTTransformationCustomizer(ThreadInterrupt),
                new ASTTransformationCustomizer([value: timeoutSeconds, unit: TimeUnit.SECONDS], TimedInterrupt)
        )
        // A null binding is replaced by an empty one. This class's loader is the parent loader for
        // scripts.
        return new GroovyShell(GroovySandbox.class.classLoader, binding ?: new Binding(), config)
    }

    static GroovyShell createShell(Binding binding) {
        return createShell(binding, SandboxGuard.DEFAULT_TIMEOUT_SECONDS)
    }
}
