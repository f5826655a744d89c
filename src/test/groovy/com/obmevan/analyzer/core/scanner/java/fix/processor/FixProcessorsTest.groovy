package com.obmevan.analyzer.core.scanner.java.fix.processor

import com.obmevan.analyzer.core.dto.AutoFixLog
import com.obmevan.analyzer.core.dto.Fix
import com.obmevan.analyzer.core.dto.FixRequest
import com.obmevan.agent.job.util.security.SandboxSecurityException
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertNull
import static org.junit.jupiter.api.Assertions.assertThrows

class FixProcessorsTest {

    static final String SOURCE = 'public class App {\n    // keep me\n    void run() { System.out.println("hi"); }\n}\n'

    /** Renames the method on the issue line through the JavaParser tree. */
    static final Fix RENAME = new Fix(code: '''
        import com.github.javaparser.ast.body.MethodDeclaration
        def m = COMPILATION_UNIT.findAll(MethodDeclaration).find { it.begin.get().line == ISSUE_LINE }
        m.setName('execute')
        true
    ''')

    @TempDir
    File dir

    File app() {
        File file = new File(dir, 'App.java')
        file.text = SOURCE
        file
    }

    @Test
    void astFixEditsTheTreeKeepsLayoutAndLogs() {
        File file = app()
        def logs = []
        def request = new FixRequest(fileLocation: file.path, lineNumber: 3, ruleKey: 'RENAME')

        def result = new ASTFixProcessor(new Binding(), logs).apply(request, RENAME)

        assertEquals(true, result)
        assertEquals(SOURCE.replace('void run()', 'void execute()'), file.text)
        assertEquals([['RENAME', file.path, 3, false]], logs.collect { AutoFixLog l -> [l.ruleKey, l.fileLocation, l.lineNumber, l.preview] })
    }

    @Test
    void astFixSkipsPreviewsUnparsableFilesAndBrokenResults() {
        File file = app()
        def logs = []
        def processor = new ASTFixProcessor(new Binding(), logs)

        assertNull(processor.apply(new FixRequest(fileLocation: file.path, lineNumber: 3, preview: true), RENAME))
        assertEquals(SOURCE, file.text)
        assertEquals([true], logs*.preview)

        def breaking = new Fix(code: "COMPILATION_UNIT.types[0].setName('1App'); true")
        assertNull(processor.apply(new FixRequest(fileLocation: file.path, lineNumber: 1), breaking))
        assertEquals(SOURCE, file.text)

        file.text = 'class {'
        assertNull(processor.apply(new FixRequest(fileLocation: file.path, lineNumber: 1), RENAME))
        assertEquals(1, logs.size())
    }

    @Test
    void textFixRewritesTheIssueLineAndMayNotWriteOutsideTheFolder() {
        File file = app()
        def logs = []
        def processor = new TextFixProcessor(new Binding(), logs)
        def request = new FixRequest(fileLocation: file.path, lineNumber: 2, ruleKey: 'DROP_COMMENT')
        def fix = new Fix(code: '''
            def lines = FILE.readLines()
            lines.remove(ISSUE_LINE - 1)
            FILE.text = lines.join('\\n') + '\\n'
            lines.size()
        ''')

        assertEquals(3, processor.apply(request, fix))
        assertEquals(SOURCE.replace('    // keep me\n', ''), file.text)
        assertEquals(3, processor.sharedData.getVariable('DATA'))
        assertEquals(['DROP_COMMENT'], logs*.ruleKey)

        assertNull(processor.apply(new FixRequest(fileLocation: file.path, lineNumber: 1, preview: true), fix))
        def escape = new Fix(code: "new File(FILE.parentFile.parentFile, 'evil.txt').text = 'x'")
        assertThrows(SandboxSecurityException, { processor.apply(request, escape) })
        assertEquals(false, new File(dir.parentFile, 'evil.txt').exists())
        assertEquals(1, logs.size())
    }
}
