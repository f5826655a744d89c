package com.obmevan.analyzer.core.scanner.rds

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.evaluate.LanguageIdentifier
import com.obmevan.analyzer.core.evaluate.RulesEvaluator
import com.obmevan.analyzer.core.scanner.IZScanner
import com.obmevan.analyzer.core.utils.AnalyzerException
import com.obmevan.analyzer.core.utils.Generated

class IZRdsScanner extends IZScanner {

    IZRdsScanner(List<Rule> rules, ScanRequest scanRequest) {
        super(rules, scanRequest)
    }

    @Override
    @Generated
    Analysis scanProject(File projectPath) throws AnalyzerException {
        try {
            super.scanProject(projectPath)
            this.setProjectProperties(projectPath)
            if(!analysis.isValidProject()) {
                return this.analysis
            }
            init(projectPath)
            RulesEvaluator rulesEvaluator=new RulesEvaluator(analysis)
            def scanResults=rulesEvaluator.evaluate(this.rules,RdsConstants.RDS_BUILT_IN_RULES)
            if(scanResults) { analysis.scanResults.putAll(scanResults) }
        }catch(Exception e) {
            throw new AnalyzerException("Error scanning project",e)
        }
        return this.analysis
    }

    Analysis getMetaData(File projectPath) {
        super.scanProject(projectPath)
        this.setProjectProperties(projectPath)
        return this.analysis
    }

    def init(File projectPath) {
        RdsConfigurationParser parser=new RdsConfigurationParser(projectPath,analysis)
        return parser.parse()
    }

    @Generated
    private void setProjectProperties(File projectPath) {
        if(!projectPath || !projectPath.exists() || !projectPath.isDirectory()) { return }
        def canScan=LanguageIdentifier.canScan(projectPath,this.scanRequest,'rds',RdsConstants.IDENTIFIER_SCRIPT)
        if(canScan.canScan) {
            analysis.projectType=RdsConstants.RDS_KEY
            analysis.projectVersion=RdsConstants.DEFAULT_PROJECT_VERSION
        }
    }
}
