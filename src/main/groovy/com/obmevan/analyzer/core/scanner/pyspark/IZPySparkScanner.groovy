package com.obmevan.analyzer.core.scanner.pyspark

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.evaluate.LanguageIdentifier
import com.obmevan.analyzer.core.evaluate.RulesEvaluator
import com.obmevan.analyzer.core.scanner.IZScanner
import com.obmevan.analyzer.core.scanner.python.PythonConfigurationParser
import com.obmevan.analyzer.core.utils.AnalyzerException
import com.obmevan.analyzer.core.utils.Generated

class IZPySparkScanner extends IZScanner {

    IZPySparkScanner(List<Rule> rules, ScanRequest scanRequest) {
        super(rules, scanRequest)
    }

    @Override
    @Generated
    Analysis scanProject(File projectPath) throws AnalyzerException {
        try {
            super.scanProject(projectPath)
            setProjectProperties(projectPath)
            if(!analysis.isValidProject()) {
                return analysis
            }
            init(projectPath)
            RulesEvaluator rulesEvaluator = new RulesEvaluator(analysis)
            def scanResults = rulesEvaluator.evaluate(rules, PySparkConstants.PYTHON_BUILT_IN_RULES)
            if (scanResults) {
                analysis.scanResults.putAll(scanResults)
            }
        }catch(Exception e){
            throw new AnalyzerException("Error scanning project", e)
        }
        return analysis
    }

    Analysis getMetaData(File projectPath) {
        super.scanProject(projectPath)
        setProjectProperties(projectPath)
        return analysis
    }

    Object init(File projectPath) {
        PythonConfigurationParser pythonConfigurationParser = new PythonConfigurationParser(projectPath, analysis)
        pythonConfigurationParser.languageKey = PySparkConstants.PYTHON_KEY
        pythonConfigurationParser.defaultScript = PySparkConstants.IDENTIFIER_SCRIPT
        return pythonConfigurationParser.parse()
    }

    @Generated
    private void setProjectProperties(File projectPath) {
        if(!projectPath || !projectPath.exists() || !projectPath.isDirectory()) {
            return
        }
        analysis.projectDir = projectPath
        analysis.projectHandlerFile = projectPath
        def result = LanguageIdentifier.canScan(projectPath, scanRequest,
           PySparkConstants.PYTHON_KEY, PySparkConstants.IDENTIFIER_SCRIPT)
        if(result.canScan) {
            analysis.projectType = PySparkConstants.PYTHON_KEY
            analysis.projectVersion = PySparkConstants.DEFAULT_PROJECT_VERSION
        }
    }
}
