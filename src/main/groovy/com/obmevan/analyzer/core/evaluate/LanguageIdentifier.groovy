/*
 * Decides whether a project can be scanned by running a Groovy script in a sandboxed shell and
 * returning whatever the script evaluates to. The script comes from the scan request when it
 * qualifies, otherwise from the caller's default. The script sees the project directory and a
 * module key. Every evaluation runs between SandboxGuard.enter and SandboxGuard.exit.
 */
package com.obmevan.analyzer.core.evaluate

import com.obmevan.agent.job.util.security.GroovySandbox
import com.obmevan.agent.job.util.security.SandboxGuard
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.utils.Constants
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Executes the scan-request or default language identifier script and returns its result.
 * Returns [canScan: false] when neither script applies.
 */
class LanguageIdentifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(LanguageIdentifier)

    static def canScan(File projectDir, ScanRequest scanRequest, String language = null, String defaultScript = null) {
        String requestScript = scanRequest?.languageIdentifierScript
        // A request script is ignored unless it is non-empty and contains the text 'scanFiles'.
        boolean useRequestScript = requestScript && requestScript.contains('scanFiles')
        if (!useRequestScript && !defaultScript) {
            return [canScan: false]
        }

        Binding binding = new Binding()
        binding.setProperty('PROJECT_ROOT', projectDir)
        // Falls back to FALCON_EYE_MODULE_KEY when shared data lacks the key; a null request or
        // null shared data binds null instead.
        binding.setProperty(Constants.FALCON_MODULE_KEY,
            scanRequest?.sharedData?.getOrDefault(Constants.FALCON_MODULE_KEY, Constants.FALCON_EYE_MODULE_KEY))
        // Both scripts run in this one shell and binding.
        GroovyShell groovyShell = GroovySandbox.createShell(binding)

        if (useRequestScript) {
            try {
                // The inner finally always pairs exit with enter; an exception then reaches the
                // outer catch, which logs it and falls through to the default script.
                SandboxGuard.enter(projectDir, false)
                try {
                    return groovyShell.evaluate(requestScript)
                } finally {
                    SandboxGuard.exit()
                }
            } catch (Exception e) {
                LOGGER.error("Error executing language identifier script for language: $language. Default setting will be used.", e)
            }
        }

        if (defaultScript) {
            SandboxGuard.enter(projectDir, false)
            try {
                // Exceptions from the default script are not caught and reach the caller.
                return groovyShell.evaluate(defaultScript)
            } finally {
                SandboxGuard.exit()
            }
        }

        // Reached only when the request script threw and no default script was given.
        return [canScan: false]
    }
}
