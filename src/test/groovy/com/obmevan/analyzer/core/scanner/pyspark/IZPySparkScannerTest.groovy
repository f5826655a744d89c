package com.obmevan.analyzer.core.scanner.pyspark

import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertFalse

class IZPySparkScannerTest {

    @TempDir
    File dir

    static final Rule COLLECT = new Rule(ruleKey: 'PYSPARK_COLLECT', severity: 'LOW', ruleType: 'CODE_SMELL', ruleDef: '''
        PYTHON_FILES.collectMany { file ->
            file.sourceLines.findIndexValues { it.contains('.collect()') }.collect { [path: file.filePath, line: it + 1, description: 'collect() pulls all rows to the driver'] }
        }
    ''')

    @Test
    void scansEveryPythonFileOfASparkProject() {
        File job = new File(dir, 'jobs/job.py')
        job.parentFile.mkdirs()
        job.text = 'from pyspark.sql import SparkSession\nspark = SparkSession.builder.getOrCreate()\nrows = spark.table("t").collect()\n'
        File util = new File(dir, 'util.py')
        util.text = 'def rows(df):\n    return df.collect()\n'

        def analysis = new IZPySparkScanner([COLLECT], new ScanRequest()).scanProject(dir)

        assertEquals('pyspark', analysis.projectType)
        assertEquals([(job.absolutePath): [3], (util.absolutePath): [2]], analysis.scanResults.collectEntries { k, v -> [k, v*.lineNo] })
    }

    @Test
    void javaScriptRuleFindsItemsInTheScannedFiles() {
        File job = new File(dir, 'job.py')
        job.text = 'import pyspark\nspark.conf.set("spark.authenticate", "false")\n'
        def rule = new Rule(ruleKey: 'PYSPARK_NO_AUTH', severity: 'HIGH', ruleType: 'VULNERABILITY', language: Rule.JAVASCRIPT, ruleDef: """
            PYTHON_FILES.flatMap(f => f.sourceLines.map((l, i) => [l, i])
                .filter(([l]) => l.includes('"spark.authenticate", "false"'))
                .map(([l, i]) => ({lineNo: i + 1, target: f.filePath, description: rule.id + ' in ' + f.fileName})))
        """)

        def analysis = new IZPySparkScanner([rule], new ScanRequest()).scanProject(dir)

        assertEquals([(job.absolutePath): [[2, 'PYSPARK_NO_AUTH in job.py']]],
            analysis.scanResults.collectEntries { k, v -> [k, v.collect { [it.lineNo, it.description] }] })
    }

    @Test
    void pythonWithoutSparkIsNotScanned() {
        new File(dir, 'util.py').text = 'def rows(df):\n    return df.collect()\n'
        def analysis = new IZPySparkScanner([COLLECT], new ScanRequest()).scanProject(dir)
        assertFalse(analysis.validProject)
        assertEquals([:], analysis.scanResults)
    }
}
