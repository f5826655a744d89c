/*
 * Scans a project folder with one scanner and prints the findings.
 *
 * Usage: scan.groovy <scanner> <project folder> <rules folder or rule file>
 * Each rule file is one rule: KEY.groovy runs as a Groovy rule, KEY.js as a
 * JavaScript rule, with KEY as its rule key.
 */
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.scanner.apex.IZApexScanner
import com.obmevan.analyzer.core.scanner.apigateway.IZApiGatewayScanner
import com.obmevan.analyzer.core.scanner.cloudformation.IZCloudFormationScanner
import com.obmevan.analyzer.core.scanner.cloudfront.IZCloudFrontScanner
import com.obmevan.analyzer.core.scanner.codebuild.IZCodeBuildScanner
import com.obmevan.analyzer.core.scanner.codedeploy.IZCodeDeployScanner
import com.obmevan.analyzer.core.scanner.codepipeline.IZCodePipelineScanner
import com.obmevan.analyzer.core.scanner.dynamodb.IZDynamoDbScanner
import com.obmevan.analyzer.core.scanner.ecs.IZEcsScanner
import com.obmevan.analyzer.core.scanner.elb.IZElbScanner
import com.obmevan.analyzer.core.scanner.eventbridge.IZEventBridgeScanner
import com.obmevan.analyzer.core.scanner.functionapp.IZFunctionAppScanner
import com.obmevan.analyzer.core.scanner.java.IZJavaScanner
import com.obmevan.analyzer.core.scanner.lambda.IZLambdaScanner
import com.obmevan.analyzer.core.scanner.pyspark.IZPySparkScanner
import com.obmevan.analyzer.core.scanner.rds.IZRdsScanner
import com.obmevan.analyzer.core.scanner.secretsmanager.IZSecretsManagerScanner
import com.obmevan.analyzer.core.scanner.sns.IZSnsScanner
import com.obmevan.analyzer.core.scanner.sqs.IZSqsScanner
import com.obmevan.analyzer.core.scanner.stepfunctions.IZStepFunctionsScanner

def scanners = [apex: IZApexScanner, apigateway: IZApiGatewayScanner, cloudformation: IZCloudFormationScanner,
                cloudfront: IZCloudFrontScanner, codebuild: IZCodeBuildScanner, codedeploy: IZCodeDeployScanner,
                codepipeline: IZCodePipelineScanner, dynamodb: IZDynamoDbScanner, ecs: IZEcsScanner, elb: IZElbScanner,
                eventbridge: IZEventBridgeScanner, functionapp: IZFunctionAppScanner, java: IZJavaScanner,
                lambda: IZLambdaScanner, pyspark: IZPySparkScanner, rds: IZRdsScanner,
                secretsmanager: IZSecretsManagerScanner, sns: IZSnsScanner, sqs: IZSqsScanner,
                stepfunctions: IZStepFunctionsScanner]

if (args.length != 3 || !scanners[args[0]]) {
    System.err.println "Usage: scan.groovy <${scanners.keySet().join('|')}> <project folder> <rules folder or rule file>"
    System.exit(1)
}

File ruleSource = new File(args[2])
List<Rule> rules = (ruleSource.isDirectory() ? ruleSource.listFiles() as List : [ruleSource]).findAll { it.name.endsWith('.groovy') || it.name.endsWith('.js') }.sort().collect { f ->
    boolean js = f.name.endsWith('.js')
    new Rule(ruleKey: f.name.take(f.name.lastIndexOf('.')), ruleDef: f.text, severity: 'HIGH', ruleType: 'VULNERABILITY',
             language: js ? Rule.JAVASCRIPT : Rule.GROOVY)
}

def analysis = scanners[args[0]].newInstance(rules, new ScanRequest()).scanProject(new File(args[1]).absoluteFile)
println "Project type: ${analysis.projectType ?: 'not detected'} ${analysis.projectVersion ?: ''}"
analysis.scanResults.each { path, results ->
    results.sort { it.lineNo }.each { println "${path}:${it.lineNo} [${it.rule.ruleKey}] ${it.description}" }
}
println "${analysis.scanResults.values().sum { it.size() } ?: 0} finding(s)"
