package com.obmevan.analyzer.core.scanner.aws.iam

import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertFalse
import static org.junit.jupiter.api.Assertions.assertTrue

class IamPolicyAnalyzerTest {

    IamPolicyAnalyzer iam = new IamPolicyAnalyzer()

    @Test
    void wildcardActionsAndAdminPolicies() {
        def policy = '{"Statement": {"Effect": "Allow", "Action": ["s3:Get*", "sqs:*"], "Resource": "*"}}'

        assertTrue(iam.grantsAction(policy, 's3:GetObject'))
        assertFalse(iam.grantsAction(policy, 's3:PutObject'))
        assertEquals(['sqs:DeleteQueue'], iam.matchingActions(policy, ['s3:PutObject', 'sqs:DeleteQueue']))
        assertFalse(iam.isFullAdmin(policy))
        assertTrue(iam.isFullAdmin([Statement: [[Effect: 'Allow', Action: '*', Resource: '*']]]))
        assertFalse(iam.grantsAction([Statement: [[Effect: 'Allow', Action: '*', Resource: '*'],
                                                  [Effect: 'Deny', Action: 's3:*', Resource: '*']]], 's3:GetObject'))
    }

    @Test
    void publicStatementsUnlessACondtionRestrictsThem() {
        def open = [Effect: 'Allow', Principal: '*', Action: 'sqs:SendMessage']
        def awsStar = [Effect: 'Allow', Principal: [AWS: '*'], Action: 'sqs:SendMessage']
        def restricted = open + [Condition: [StringEquals: ['aws:SourceAccount': '123456789012']]]
        def account = [Effect: 'Allow', Principal: [AWS: 'arn:aws:iam::123456789012:root'], Action: 'sqs:SendMessage']

        assertEquals([true, true, false, false], [open, awsStar, restricted, account].collect { iam.isPublicStatement(it) })
        assertEquals(1, iam.statements('{"Statement": [' + '{"Effect": "Allow"}' + ']}').size())
        assertEquals([], iam.statements('not json'))
    }
}
