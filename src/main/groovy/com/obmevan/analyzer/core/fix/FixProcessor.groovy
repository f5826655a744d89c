/*
 * Base of the auto-fix processors. evaluateFix runs a fix's Groovy code in the sandbox with the
 * shared data and the target file (FILE) bound, inside a writable SandboxGuard context on the
 * file's folder, so the fix may write there and nowhere else. log records each handled request.
 */
package com.obmevan.analyzer.core.fix

import com.obmevan.agent.job.util.security.GroovySandbox
import com.obmevan.agent.job.util.security.SandboxGuard
import com.obmevan.analyzer.core.dto.AutoFixLog
import com.obmevan.analyzer.core.dto.Fix
import com.obmevan.analyzer.core.dto.FixRequest

class FixProcessor {

    Binding sharedData
    List<AutoFixLog> autoFixLogs

    FixProcessor(Binding sharedData, List<AutoFixLog> autoFixLogs) {
        this.sharedData = sharedData ?: new Binding()
        this.autoFixLogs = autoFixLogs
    }

    def evaluateFix(String code, FixRequest fixRequest) {
        File file = new File(fixRequest.fileLocation).absoluteFile
        sharedData.setVariable('FILE', file)
        GroovyShell shell = GroovySandbox.createShell(sharedData)
        SandboxGuard.enter(file.parentFile, true)
        try {
            return shell.evaluate(code)
        } finally {
            SandboxGuard.exit()
        }
    }

    void log(FixRequest fixRequest, Fix fix) {
        autoFixLogs?.add(new AutoFixLog(ruleKey: fixRequest.ruleKey, fileLocation: fixRequest.fileLocation,
            lineNumber: fixRequest.lineNumber, preview: fixRequest.preview, code: fix?.code))
    }
}
