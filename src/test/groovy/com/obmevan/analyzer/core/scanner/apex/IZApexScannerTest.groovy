package com.obmevan.analyzer.core.scanner.apex

import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertFalse

class IZApexScannerTest {

    @TempDir
    File dir

    /** Reports every line that declares a class or trigger without sharing, in classes and triggers alike. */
    static final Rule WITHOUT_SHARING = new Rule(ruleKey: 'APEX_WITHOUT_SHARING', severity: 'HIGH', ruleType: 'VULNERABILITY', ruleDef: '''
        (APEX_CLASSES + APEX_TRIGGERS).collectMany { file ->
            assert file.parseTree != null
            file.sourceLines.findIndexValues { it.contains('without sharing') || it.startsWith('trigger') }
                .collect { [path: file.filePath, line: it + 1, description: file.fileName] }
        }
    ''')

    @Test
    void scansClassesAndTriggersOfAnSfdxProject() {
        new File(dir, 'sfdx-project.json').text = '{"packageDirectories": []}'
        new File(dir, 'Accounts.cls').text = '// accounts\npublic without sharing class Accounts {\n  public void run() { }\n}\n'
        new File(dir, 'AccountTrigger.trigger').text = 'trigger AccountTrigger on Account (before insert) {\n}\n'

        def analysis = new IZApexScanner([WITHOUT_SHARING], new ScanRequest()).scanProject(dir)

        assertEquals('apex', analysis.projectType)
        assertEquals([(new File(dir, 'Accounts.cls').absolutePath)        : [2],
                      (new File(dir, 'AccountTrigger.trigger').absolutePath): [1]],
            analysis.scanResults.collectEntries { k, v -> [k, v*.lineNo] })
    }

    @Test
    void folderWithoutSfdxProjectIsNotScanned() {
        new File(dir, 'Accounts.cls').text = 'public without sharing class Accounts { }\n'

        def analysis = new IZApexScanner([WITHOUT_SHARING], new ScanRequest()).scanProject(dir)

        assertFalse(analysis.validProject)
        assertEquals([:], analysis.scanResults)
        assertFalse(new IZApexScanner([], new ScanRequest()).getMetaData(dir).validProject)
    }
}
