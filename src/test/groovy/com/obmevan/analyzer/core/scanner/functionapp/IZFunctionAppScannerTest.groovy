package com.obmevan.analyzer.core.scanner.functionapp

import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertFalse

class IZFunctionAppScannerTest {

    @TempDir
    File dir

    static final Rule HTTPS_ONLY = new Rule(ruleKey: 'FUNCTION_APP_HTTPS_ONLY', severity: 'HIGH', ruleType: 'VULNERABILITY', ruleDef: '''
        def meta = INSTANCES_METADATA[FUNCTION_APP_DEF.id]
        FUNCTION_APP_DEF.instance.properties.httpsOnly ? [] :
            [[path: meta.path, line: com.obmevan.analyzer.core.evaluate.JsonPathLocator.resolveLine(meta.index, 'properties.httpsOnly'),
              description: 'HTTPS is not enforced']]
    ''')

    static final Rule FTP = new Rule(ruleKey: 'FUNCTION_APP_FTP', severity: 'LOW', ruleType: 'VULNERABILITY', ruleDef: '''
        FUNCTION_APP.findAll { it.instance.ftpsState == 'AllAllowed' }.collect { app ->
            def meta = INSTANCES_METADATA[app.id]
            [path: meta.path, line: com.obmevan.analyzer.core.evaluate.JsonPathLocator.resolveLine(meta.index, 'ftpsState'), description: 'FTP allowed']
        }
    ''')

    private void host(String bundle) {
        new File(dir, 'host.json').text = """{"version": "2.0", "extensionBundle": {"id": "${bundle}"}}"""
    }

    @Test
    void scansTheDefinitionAndTheOtherJsonFiles() {
        host('Microsoft.Azure.Functions.ExtensionBundle')
        new File(dir, 'function-app-definition.json').text = '{\n  "name": "orders",\n  "properties": {\n    "httpsOnly": false\n  }\n}\n'

        def analysis = new IZFunctionAppScanner([HTTPS_ONLY], new ScanRequest()).scanProject(dir)

        assertEquals('functionapp', analysis.projectType)
        def definition = new File(dir, 'function-app-definition.json').toString()
        assertEquals([definition], analysis.scanResults.keySet() as List)
        assertEquals(4, analysis.scanResults[definition][0].lineNo)

        new File(dir, 'function-app-definition.json').delete()
        new File(dir, 'host.json').text = '{\n  "extensionBundle": {"id": "Microsoft.Azure.Functions.ExtensionBundle"},\n  "ftpsState": "AllAllowed"\n}\n'
        new File(dir, 'site.json').text = '{"ftpsState": "AllAllowed"}'
        analysis = new IZFunctionAppScanner([FTP], new ScanRequest()).scanProject(dir)
        assertEquals(3, analysis.scanResults[new File(dir, 'host.json').toString()][0].lineNo)
        assertEquals(1, analysis.scanResults[new File(dir, 'site.json').toString()][0].lineNo)
    }

    @Test
    void hostWithAnotherBundleOrNoHostIsNotAFunctionApp() {
        new File(dir, 'function-app-definition.json').text = '{"properties": {"httpsOnly": false}}'
        assertFalse(new IZFunctionAppScanner([HTTPS_ONLY], new ScanRequest()).scanProject(dir).validProject)

        host('Other.Bundle')
        def analysis = new IZFunctionAppScanner([HTTPS_ONLY], new ScanRequest()).scanProject(dir)
        assertFalse(analysis.validProject)
        assertEquals([:], analysis.scanResults)
    }
}
