package com.obmevan.agent.job.util.security

/**
 * Unchecked exception that marks sandbox rejections apart from other SecurityExceptions.
 */
class SandboxSecurityException extends SecurityException {
    SandboxSecurityException(String message) {
        super(message)
    }
}
