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
        ['Runtime.getRuntime()', '"ls".execute()', 'Class.forName("java.lang.Runtime")', 'System.exit(0)', '(System.&getProperty)("user.home")',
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
        assertThrows(SandboxSecurityException) { run('new FileReader("${PROJECT_ROOT}/../outside.txt").text', false) }
        assertThrows(SandboxSecurityException) { run("new File(PROJECT_ROOT, 'a.txt').renameTo(new File(PROJECT_ROOT, '../moved.txt'))", true) }
        assertThrows(SandboxSecurityException) {
            run("org.apache.commons.io.FileUtils.copyFile(new File(PROJECT_ROOT, 'a.txt'), new File(PROJECT_ROOT, '../copy.txt'))", true)
        }
        assertThrows(SandboxSecurityException) { run("org.apache.commons.io.FileUtils.touch(new File(PROJECT_ROOT, 'b.txt'))", false) }
        assertEquals(['a.txt'], root.list() as List)
    }

    @Test
    void computedNamesAreCheckedWhenTheScriptRuns() {
        new File(root, 'a.txt').text = 'inside'

        ['def n = "forName"; (Class.&"$n")("java.lang.Runtime")', 'def p = "metaClass"; "x"."$p"',
         'def p = "metaClass"; def s = "x"; s."$p" += 1', 'def n = "exit"; System."$n"(0)',
         'def p = "text"; new File(PROJECT_ROOT, "../outside.txt")."$p"'].each { script ->
            assertThrows(SandboxSecurityException, { run(script, false) } as org.junit.jupiter.api.function.Executable, script)
        }
        assertEquals(['inside', 3, 'AB'], run('''def p = 'text'; def k = 'a'; def m = [a: 1]; m."$k" += 2
            def n = 'toUpperCase'; [new File(PROJECT_ROOT, 'a.txt')."$p", m.a, 'ab'.&"$n"()]''', false))
    }

    @Test
    void aRunawayScriptTimesOut() {
        def shell = GroovySandbox.createShell(new Binding(), 1)

        assertThrows(java.util.concurrent.TimeoutException) { shell.evaluate('while (true) { }') }
    }
}
