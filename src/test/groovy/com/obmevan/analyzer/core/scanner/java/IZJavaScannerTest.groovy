package com.obmevan.analyzer.core.scanner.java

import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertFalse

class IZJavaScannerTest {

    @TempDir
    File dir

    /** Flags System.out calls through JavaRules.report, which honours NOSONAR. */
    static final Rule SYSTEM_OUT = new Rule(ruleKey: 'JAVA_SYSTEM_OUT', severity: 'LOW', ruleType: 'CODE_SMELL', ruleDef: '''
        import com.github.javaparser.ast.expr.MethodCallExpr
        import com.obmevan.analyzer.core.scanner.java.JavaRules
        def out = []
        JAVA_FILES.findAll { !it.isTest }.each { file ->
            file.cu.findAll(MethodCallExpr).findAll { it.scope.map { s -> s.toString() }.orElse('') == 'System.out' }
                .each { JavaRules.report(out, file, it, 'Use a logger', 'JAVA_SYSTEM_OUT') }
        }
        out
    ''')

    /** Flags a plain-text datasource password in Spring configuration. */
    static final Rule PLAIN_PASSWORD = new Rule(ruleKey: 'SPRING_PLAIN_PASSWORD', severity: 'HIGH', ruleType: 'VULNERABILITY', ruleDef: '''
        import com.obmevan.analyzer.core.scanner.java.JavaRules
        def out = []
        JAVA_RESOURCES.each { res ->
            JavaRules.entries(res, 'spring.datasource.password').findAll { !JavaRules.isExternalizedValue(it.value) }
                .each { JavaRules.reportLine(out, res, it.line, 'Plain-text password') }
        }
        out
    ''')

    private File write(String path, String text) {
        File file = new File(dir, path)
        file.parentFile.mkdirs()
        file.text = text
        file
    }

    @Test
    void scansJavaSourcesAndSpringConfiguration() {
        File app = write('src/main/java/com/acme/App.java', '''package com.acme;

public class App {
    void run() {
        System.out.println("hi");
        System.out.println("quiet"); // NOSONAR
    }
}
''')
        write('src/test/java/com/acme/AppTest.java', 'package com.acme;\nclass AppTest { void t() { System.out.println(1); } }\n')
        write('src/main/java/com/acme/Broken.java', 'package com.acme;\nclass Broken {\n')
        File props = write('src/main/resources/application.properties', 'server.port=8080\nspring.datasource.password=secret\n')
        write('src/main/resources/application-prod.yml', 'spring:\n  datasource:\n    password: ${DB_PASSWORD}\n')

        def analysis = new IZJavaScanner([SYSTEM_OUT, PLAIN_PASSWORD], new ScanRequest()).scanProject(dir)

        assertEquals('java', analysis.projectType)
        assertEquals(2, analysis.parsedConfiguration.JAVA_FILES.size())
        assertEquals([(app.absolutePath): [[5, 'Use a logger']], (props.absolutePath): [[2, 'Plain-text password']]],
            analysis.scanResults.collectEntries { k, v -> [k, v.collect { [it.lineNo, it.description] }] })
    }

    @Test
    void folderWithoutJavaSourcesIsNotAJavaProject() {
        write('application.properties', 'spring.datasource.password=secret\n')
        def analysis = new IZJavaScanner([PLAIN_PASSWORD], new ScanRequest()).scanProject(dir)
        assertFalse(analysis.validProject)
        assertEquals([:], analysis.scanResults)
    }
}
