package com.obmevan.analyzer.core.scanner.java

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.evaluate.LanguageIdentifier
import com.obmevan.analyzer.core.evaluate.RulesEvaluator
import com.obmevan.analyzer.core.scanner.IZScanner
import com.obmevan.analyzer.core.utils.AnalyzerException
import com.obmevan.analyzer.core.utils.Generated

/**
 * @see IZScanner
 */
class IZJavaScanner extends IZScanner {

	/**
	 * Constructor
	 *
	 * @param rules rules to evaluate the Java project
	 * @param scanRequest scanRequest
	 */
	IZJavaScanner ( List<Rule> rules , ScanRequest scanRequest ){
		super ( rules , scanRequest )
	}

	/**
	 * @see IZScanner
	 *
	 * @param projectPath root path of the Java project
	 * @return analysis object
	 * @throws AnalyzerException
	 */
	@Override
	@Generated
	Analysis scanProject (File projectPath ) throws AnalyzerException {
		try {
			super.scanProject( projectPath )
			setProjectProperties( projectPath )

			if ( ! analysis.validProject ){
				return analysis
			}

			JavaConfigurationParser configurationParser = new JavaConfigurationParser( projectPath , analysis )
			configurationParser.parse()

			RulesEvaluator rulesEvaluator = new RulesEvaluator ( analysis )
			def scanResults = rulesEvaluator.evaluate ( this.rules , JavaConstants.JAVA_BUILT_IN_RULES )

			if(scanResults){
				analysis.scanResults.putAll( scanResults )
			}
		}
		catch( Exception e ){
			throw new AnalyzerException ( "Error scanning project" , e )
		}
		return analysis
	}

	/**
	 * get metadata of java file.
	 *
	 * @param projectPath project path.
	 * @return analysis obj with metadata.
	 */
	Analysis getMetaData (File projectPath){
		super.scanProject( projectPath )
		setProjectProperties( projectPath )
		return analysis
	}

	/**
	 * setting Project properties.
	 */
	@Generated
	private void setProjectProperties( File projectPath ){
		if( ! (projectPath && projectPath.exists() && projectPath.isDirectory() ) ){ return }
		analysis.projectDir = projectPath
		analysis.projectHandlerFile = projectPath
		def canScan = LanguageIdentifier.canScan(projectPath , scanRequest , JavaConstants.JAVA_KEY , JavaConstants.IDENTIFIER_SCRIPT )
		if( canScan.canScan ){
			analysis.projectType = JavaConstants.JAVA_KEY
			analysis.projectVersion = JavaConstants.DEFAULT_PROJECT_VERSION
		}
	}

}
