package com.obmevan.analyzer.core.scanner.lambda

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.evaluate.LanguageIdentifier
import com.obmevan.analyzer.core.evaluate.RulesEvaluator
import com.obmevan.analyzer.core.scanner.IZScanner
import com.obmevan.analyzer.core.utils.AnalyzerException
import com.obmevan.analyzer.core.utils.Generated

/**
 * Scanning logic for Lambda projects.
 */
class IZLambdaScanner extends IZScanner {

    IZLambdaScanner(List<Rule> rules, ScanRequest scanRequest) {
        super(rules, scanRequest)
    }

    @Override
    @Generated
    Analysis scanProject(File projectPath) throws AnalyzerException {
        try {
            //Initialize the scanner
            super.scanProject(projectPath)
            setProjectProperties(projectPath)

            //If the project is not lambda, just return w/o scanning
            if(!analysis.isValidProject()) {
                return analysis
            }

            //Initialize and set the configurations
            init(projectPath)

            //Evaluate the built-in and custom rules and set in analysis
            RulesEvaluator rulesEvaluator = new RulesEvaluator(analysis)
            def scanResults = rulesEvaluator.evaluate(rules, LambdaConstants.LAMBDA_BUILT_IN_RULES)
            if(scanResults)
                analysis.scanResults.putAll(scanResults)
        } catch(Exception e) {
            throw new AnalyzerException("Error scanning project", e)
        }
        return analysis
    }

    /**
     * Scan Lambda configurations from a JSON string.
     */
    @Generated
    Analysis scanJsonString(String configuration, String fileName) throws AnalyzerException {
        try {
            // Use LambdaConfigurationParser to parse the JSON string, with a File named after the configuration
            LambdaConfigurationParser configParser = new LambdaConfigurationParser(new File(fileName), analysis)
            configParser.parseJsonString(configuration, fileName)

            //Evaluate the built-in and custom rules for json configuration documents
            RulesEvaluator rulesEvaluator = new RulesEvaluator(analysis)
            def scanResults = rulesEvaluator.evaluate(rules, LambdaConstants.LAMBDA_BUILT_IN_RULES)
            if(scanResults)
                analysis.scanResults.putAll(scanResults)
        } catch(Exception e) {
            throw new AnalyzerException("Error scanning configuration", e)
        }
        return analysis
    }

    Analysis getMetaData(File projectPath) {
        super.scanProject(projectPath)
        setProjectProperties(projectPath)
        return analysis
    }

    def init(File projectPath) {
        // Initialize a configuration parser and load the Lambda configurations
        LambdaConfigurationParser configParser = new LambdaConfigurationParser(projectPath, analysis)
        return configParser.parse()
    }

    @Generated
    private void setProjectProperties(File projectPath) {
        //Validate the path
        if(!projectPath || !projectPath.exists() || !projectPath.isDirectory()) {
            return
        }

        def canScan = LanguageIdentifier.canScan(projectPath, scanRequest, 'lambda', LambdaConstants.IDENTIFIER_SCRIPT)
        if(canScan.canScan) {
            analysis.projectType = LambdaConstants.LAMBDA_KEY
            analysis.projectVersion = LambdaConstants.DEFAULT_PROJECT_VERSION
        }
    }
}
