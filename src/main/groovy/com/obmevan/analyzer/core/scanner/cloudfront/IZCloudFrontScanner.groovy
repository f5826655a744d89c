package com.obmevan.analyzer.core.scanner.cloudfront

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.evaluate.LanguageIdentifier
import com.obmevan.analyzer.core.evaluate.RulesEvaluator
import com.obmevan.analyzer.core.scanner.IZScanner
import com.obmevan.analyzer.core.utils.AnalyzerException
import com.obmevan.analyzer.core.utils.Generated

/**
 * The Integral Zone CloudFront security scanner: parses the {@code cloudfront-*}
 * configuration documents under the project root, then evaluates rules over them.
 */
class IZCloudFrontScanner extends IZScanner {

	/**
	 * Public scanner constructor.
	 *
	 * @param rules The rules list to scan with.
	 * @param scanRequest The scan request options.
	 */
	IZCloudFrontScanner(List<Rule> rules, ScanRequest scanRequest) {
		super(rules, scanRequest)
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Generated
	Analysis scanProject(File projectPath) throws AnalyzerException{
		try {
			super.scanProject(projectPath)
			setProjectProperties(projectPath)
			if(!analysis.isValidProject()) {
				return analysis
			}

			init(projectPath)
			RulesEvaluator rulesEvaluator = new RulesEvaluator(this.analysis)
			def scanResults = rulesEvaluator.evaluate(this.rules, CloudFrontConstants.CLOUDFRONT_BUILT_IN_RULES)
			if(scanResults) {
				analysis.scanResults.putAll(scanResults)
			}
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
        CloudFrontConfigurationParser parser = new CloudFrontConfigurationParser(projectPath, analysis)
        return parser.parse()
	}

	@Generated
	private void setProjectProperties(File projectPath) {
        if(!projectPath || !projectPath.exists() || !projectPath.isDirectory()) {
            return
        }
        def canScan = LanguageIdentifier.canScan(projectPath, scanRequest, "cloudfront", CloudFrontConstants.IDENTIFIER_SCRIPT)
        if(canScan.canScan) {
            analysis.projectType = CloudFrontConstants.CLOUDFRONT_KEY
            analysis.projectVersion = CloudFrontConstants.DEFAULT_PROJECT_VERSION
        }
	}
}
