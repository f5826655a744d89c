package com.obmevan.agent.job.util.security

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertThrows

class GroovySandboxTest {

    @TempDir
    File root

    private def run(String script, boolean allowWrites) {
        def binding = new Binding(PROJECT_ROOT: root)
        SandboxGuard.enter(root, allowWrites)
        try {
            return GroovySandbox.createShell(binding).evaluate(script)
        } finally {
            SandboxGuard.exit()
        }
    }

    @Test
    void deniedTypesAndMethodsDoNotCompile() {
        ['Runtime.getRuntime()', '"ls".execute()', 'Class.forName("java.lang.Runtime")', 'System.exit(0)',
         'new URL("http://localhost").text'].each { script ->
            assertThrows(Exception, { run(script, false) } as org.junit.jupiter.api.function.Executable, script)
        }
    }

    @Test
    void filesAreJailedToTheProjectAndWritesNeedAWritableContext() {
        new File(root, 'a.txt').text = 'inside'

        assertEquals('inside', run("new File(PROJECT_ROOT, 'a.txt').text", false))
        assertThrows(SandboxSecurityException) { run("new File(PROJECT_ROOT, '../outside.txt').text", false) }
        assertThrows(SandboxSecurityException) { run("new File(PROJECT_ROOT, 'a.txt').text = 'changed'", false) }
        run("new File(PROJECT_ROOT, 'a.txt').text = 'changed'", true)
        assertEquals('changed', new File(root, 'a.txt').text)
        assertThrows(SandboxSecurityException) { run("new File(PROJECT_ROOT, '../outside.txt').write('x')", true) }
    }

    @Test
    void aRunawayScriptTimesOut() {
        def shell = GroovySandbox.createShell(new Binding(), 1)

        assertThrows(java.util.concurrent.TimeoutException) { shell.evaluate('while (true) { }') }
    }
}
