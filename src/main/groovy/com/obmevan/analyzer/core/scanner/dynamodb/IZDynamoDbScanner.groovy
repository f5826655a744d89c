package com.obmevan.analyzer.core.scanner.dynamodb

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.evaluate.LanguageIdentifier
import com.obmevan.analyzer.core.evaluate.RulesEvaluator
import com.obmevan.analyzer.core.scanner.IZScanner
import com.obmevan.analyzer.core.utils.AnalyzerException
import com.obmevan.analyzer.core.utils.Generated

class IZDynamoDbScanner extends IZScanner {

	IZDynamoDbScanner(List<Rule> rules, ScanRequest scanRequest) {
		super(rules, scanRequest)
	}

	@Override
	@Generated
	Analysis scanProject(File projectPath) throws AnalyzerException {
		try {
			super.scanProject(projectPath)
			setProjectProperties(projectPath)
			if (!analysis.isValidProject())
				return analysis

			init(projectPath)
			RulesEvaluator rulesEvaluator = new RulesEvaluator(analysis)
			def scanResults = rulesEvaluator.evaluate(rules, DynamoDbConstants.DDB_BUILT_IN_RULES)
			if (scanResults)
				analysis.scanResults.putAll(scanResults)

		} catch (Exception e) {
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
		DynamoDbConfigurationParser parser = new DynamoDbConfigurationParser(projectPath, analysis)
		return parser.parse()
	}

	@Generated
	private void setProjectProperties(File projectPath) {
		if (!projectPath || !projectPath.exists() || !projectPath.isDirectory())
			return

		def canScan = LanguageIdentifier.canScan(projectPath, scanRequest, "dynamodb", DynamoDbConstants.IDENTIFIER_SCRIPT)
		if (canScan.canScan) {
			analysis.projectType = DynamoDbConstants.DYNAMODB_KEY
			analysis.projectVersion = DynamoDbConstants.DEFAULT_PROJECT_VERSION
		}
	}
}
