package com.obmevan.analyzer.core.scanner.aws

import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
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
import com.obmevan.analyzer.core.scanner.lambda.IZLambdaScanner
import com.obmevan.analyzer.core.scanner.rds.IZRdsScanner
import com.obmevan.analyzer.core.scanner.secretsmanager.IZSecretsManagerScanner
import com.obmevan.analyzer.core.scanner.sns.IZSnsScanner
import com.obmevan.analyzer.core.scanner.sqs.IZSqsScanner
import com.obmevan.analyzer.core.scanner.stepfunctions.IZStepFunctionsScanner
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.Arguments
import org.junit.jupiter.params.provider.MethodSource

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertNull
import static org.junit.jupiter.api.Assertions.assertTrue

class AwsScannersTest {

    private static final String JSON = '{\n  "name": "orders",\n  "tags": {"team": "a"}\n}\n'

    @TempDir
    File dir

    /** A rule that reports each parsed document at the line of the given key. */
    static Rule locateRule(String key) {
        new Rule(ruleKey: 'LOCATE', severity: 'LOW', ruleType: 'CODE_SMELL', ruleDef: """
            INSTANCES_METADATA.values().toList().unique { it.path }.collect {
                [path: it.path, line: com.obmevan.analyzer.core.evaluate.JsonPathLocator.resolveLine(it.index, '${key}'),
                 description: 'parsed']
            }
        """)
    }

    static List<Arguments> scanners() {
        [[IZApiGatewayScanner, 'apigw-api-definition.json', 'ApiGateway'],
         [IZCloudFrontScanner, 'cloudfront-distribution.json', 'CloudFront'],
         [IZCodeBuildScanner, 'codebuild-project.json', 'CodeBuild'],
         [IZCodeDeployScanner, 'codedeploy-deployment-group.json', null],
         [IZCodePipelineScanner, 'codepipeline-pipeline.json', null],
         [IZDynamoDbScanner, 'dynamodb-table.json', 'DynamoDb'],
         [IZEcsScanner, 'ecs-task-definition.json', 'Ecs'],
         [IZElbScanner, 'elb-load-balancer.json', null],
         [IZEventBridgeScanner, 'eventbridge-bus.json', 'EventBridge'],
         [IZLambdaScanner, 'lambda-function-definition.json', null],
         [IZRdsScanner, 'rds-instance.json', null],
         [IZSecretsManagerScanner, 'secrets-secret.json', 'SecretsManager'],
         [IZSnsScanner, 'sns-topic.json', 'Sns'],
         [IZSqsScanner, 'sqs-queue.json', 'Sqs'],
         [IZStepFunctionsScanner, 'sfn-state-machine-definition.json', 'StepFunctions']
        ].collect { Arguments.of(it as Object[]) }
    }

    @ParameterizedTest
    @MethodSource('scanners')
    void eachScannerDetectsParsesAndEvaluates(Class scannerClass, String fileName, String expectedType) {
        new File(dir, fileName).text = JSON
        new File(dir, 'unrelated.json').text = JSON

        def analysis = scannerClass.newInstance([locateRule('name')], new ScanRequest()).scanProject(dir)

        assertTrue(analysis.validProject)
        if (expectedType) assertEquals(expectedType, analysis.projectType)
        def path = new File(dir, fileName).toString()
        assertEquals([path], analysis.scanResults.keySet() as List)
        assertEquals(2, analysis.scanResults[path][0].lineNo)
        assertEquals(analysis.projectType, scannerClass.newInstance([], new ScanRequest()).getMetaData(dir).projectType)
    }

    @Test
    void cloudFormationScannerReadsYamlTemplates() {
        new File(dir, 'template.yaml').text = "AWSTemplateFormatVersion: '2010-09-09'\nResources:\n  Queue:\n    Type: AWS::SQS::Queue\n"

        def analysis = new IZCloudFormationScanner([locateRule('Resources.Queue.Type')], new ScanRequest()).scanProject(dir)

        assertEquals('CloudFormation', analysis.projectType)
        assertEquals(4, analysis.scanResults[new File(dir, 'template.yaml').toString()][0].lineNo)
    }

    @Test
    void aFolderWithoutTheServiceDocumentIsNotScanned() {
        new File(dir, 'unrelated.json').text = JSON

        def analysis = new IZSqsScanner([locateRule('name')], new ScanRequest()).scanProject(dir)

        assertNull(analysis.projectType)
        assertTrue(analysis.scanResults.isEmpty())
    }

    @Test
    void lambdaScansAJsonStringWithoutAFolder() {
        def analysis = new IZLambdaScanner([locateRule('tags.team')], new ScanRequest()).scanJsonString(JSON, 'fn.json')

        assertEquals(3, analysis.scanResults['fn.json'][0].lineNo)
    }

    @Test
    void theRequestsIdentifierScriptChoosesTheFilesWhenItListsScanFiles() {
        new File(dir, 'queue.cfg.json').text = JSON
        def script = "[canScan: true, scanFiles: [srcFiles: PROJECT_ROOT.listFiles().findAll { it.name.endsWith('.cfg.json') }]]"

        def analysis = new IZSqsScanner([locateRule('name')], new ScanRequest(languageIdentifierScript: script)).scanProject(dir)

        assertEquals('Sqs', analysis.projectType)
        assertEquals([new File(dir, 'queue.cfg.json').toString()], analysis.scanResults.keySet() as List)

        // Without scanFiles, or when the sandbox refuses it, the request's script gives way to the default one.
        ['[canScan: true]', "new File(PROJECT_ROOT, '../x').text; [canScan: true, scanFiles: [:]]"].each {
            assertNull(new IZSqsScanner([], new ScanRequest(languageIdentifierScript: it)).getMetaData(dir).projectType)
        }
    }
}
