package com.obmevan.analyzer.core.scanner.eventbridge

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.evaluate.LanguageIdentifier
import com.obmevan.analyzer.core.evaluate.RulesEvaluator
import com.obmevan.analyzer.core.scanner.IZScanner
import com.obmevan.analyzer.core.utils.AnalyzerException
import com.obmevan.analyzer.core.utils.Generated

/**
 * Scanning logic for EventBridge projects.
 *
 * The main module project files are:
 * <ul>
 *   <li>eventbridge-bus.json: the bus</li>
 *   <li>eventbridge-rules.json: the rules filed against that bus</li>
 * </ul>
 */
class IZEventBridgeScanner extends IZScanner {

    IZEventBridgeScanner(List<Rule> rules, ScanRequest scanRequest) {
        super(rules, scanRequest)
    }

    @Override
    @Generated
    Analysis scanProject(File projectPath) throws AnalyzerException {
        try {
            //Initialize the scanner
            super.scanProject(projectPath)
            setProjectProperties(projectPath)

            //If the project is not eventbridge, just return w/o scanning
            if(!analysis.isValidProject()) {
                return analysis
            }

            //Initialize and set the configurations
            init(projectPath)

            //Evaluate the built-in and custom rules and set in analysis
            RulesEvaluator rulesEvaluator = new RulesEvaluator(analysis)
            def scanResults = rulesEvaluator.evaluate(rules, EventBridgeConstants.EVENTBRIDGE_BUILT_IN_RULES)
            if(scanResults)
                analysis.scanResults.putAll(scanResults)
        } catch(Exception e) {
            throw new AnalyzerException("Error scanning project", e)
        }
        return analysis
    }

    Analysis getMetaData(File projectPath) {
        super.scanProject(projectPath)
        setProjectProperties(projectPath)
        return analysis
    }

    def init(File projectPath) {
        // Initialize a configuration parser and load the EventBridge configurations
        EventBridgeConfigurationParser configParser = new EventBridgeConfigurationParser(projectPath, analysis)
        return configParser.parse()
    }

    @Generated
    private void setProjectProperties(File projectPath) {
        //Validate the path
        if(!projectPath || !projectPath.exists() || !projectPath.isDirectory()) {
            return
        }

        def canScan = LanguageIdentifier.canScan(projectPath, scanRequest, 'eventbridge', EventBridgeConstants.IDENTIFIER_SCRIPT)
        if(canScan.canScan) {
            analysis.projectType = EventBridgeConstants.EVENTBRIDGE_KEY
            analysis.projectVersion = EventBridgeConstants.DEFAULT_PROJECT_VERSION
        }
    }
}
