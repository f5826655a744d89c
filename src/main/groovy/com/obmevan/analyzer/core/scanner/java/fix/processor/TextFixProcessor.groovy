/*
 * Runs a rule's fix script with no parsing: it publishes ISSUE_LINE, evaluates fix.code through
 * the inherited evaluateFix, stores the result under DATA and logs the request.
 */
package com.obmevan.analyzer.core.scanner.java.fix.processor

import com.obmevan.analyzer.core.dto.AutoFixLog
import com.obmevan.analyzer.core.dto.Fix
import com.obmevan.analyzer.core.dto.FixRequest
import com.obmevan.analyzer.core.fix.FixProcessor

class TextFixProcessor extends FixProcessor {

    TextFixProcessor (final Binding sharedData, final List<AutoFixLog> autoFixLogs) {
        super(sharedData, autoFixLogs)
    }

    def apply(final FixRequest fixRequest, final Fix fix) {
        sharedData.setProperty("ISSUE_LINE", fixRequest.lineNumber as int)
        // A preview or a codeless fix returns before DATA is set or anything is logged, so DATA
        // keeps its earlier value.
        if (fixRequest.preview || !fix.code)
            return null
        final def result = evaluateFix( fix.code, fixRequest )
        sharedData.setProperty("DATA", result)
        log fixRequest, fix
        return result
    }
}
