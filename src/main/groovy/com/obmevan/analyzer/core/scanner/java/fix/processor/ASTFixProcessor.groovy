/*
 * Applies a rule's fix script to a Java source file through a JavaParser syntax tree, and rewrites
 * the file only when the edited tree still parses. apply checks that the file parses and sets up
 * lexical preservation so untouched text keeps its formatting. It then puts the tree and the issue
 * line into the shared Binding as COMPILATION_UNIT and ISSUE_LINE before handing fix.code to the
 * inherited evaluateFix. The result goes under DATA and is logged, and parse serves both the input
 * check and the output check.
 */
package com.obmevan.analyzer.core.scanner.java.fix.processor

import com.github.javaparser.JavaParser
import com.github.javaparser.ParserConfiguration.LanguageLevel
import com.github.javaparser.ast.CompilationUnit
import com.github.javaparser.printer.lexicalpreservation.LexicalPreservingPrinter
import com.obmevan.analyzer.core.dto.AutoFixLog
import com.obmevan.analyzer.core.dto.Fix
import com.obmevan.analyzer.core.dto.FixRequest
import com.obmevan.analyzer.core.fix.FixProcessor
import com.obmevan.analyzer.core.scanner.java.JavaConfigurationParser
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ASTFixProcessor extends FixProcessor {

    private static transient final Logger log = LoggerFactory.getLogger ASTFixProcessor.class.name

    ASTFixProcessor ( final Binding sharedData, final List<AutoFixLog> autoFixLogs ) {
        super( sharedData, autoFixLogs )
    }

    def apply (final FixRequest fixRequest, final Fix fix) {
        //check whether the source file parses; if it doesn't, then we should not auto-fix it, even though the violation may be on a line that parses
        final File sourceFile = new File (fixRequest.fileLocation)
        final String src = sourceFile.getText( "UTF-8" )
        final CompilationUnit cu = parse( src )
        if (cu == null) {
            log.warn "Cannot auto-fix ${sourceFile}: it does not parse"
            return null
        }

        // Setup must happen before the fix script edits the tree, so that print can keep the
        // original layout of the unchanged parts.
        LexicalPreservingPrinter.setup( cu )
        sharedData.setProperty( "COMPILATION_UNIT", cu )
        sharedData.setProperty( "ISSUE_LINE", fixRequest.lineNumber as int )

        def result = null
        // Preview requests and fixes without code skip evaluation, but still reach the lines
        // below, which set DATA to null and log the request.
        if (!fixRequest.preview && fix.code) {
            result = evaluateFix( fix.code, fixRequest )
            if (result) {
                final String printed = LexicalPreservingPrinter.print( cu )
                // Reparsing the printed text catches edits that break the syntax; returning here
                // leaves the file unwritten, DATA unset and the fix unlogged.
                if (parse( printed ) == null) {
                    log.warn "Discarding auto-fix for ${fixRequest.ruleKey} on ${sourceFile}: result does not parse"
                    return null
                }
                sourceFile.write( printed, "UTF-8" )
            }
        }
        sharedData.setProperty( "DATA", result )

        log fixRequest, fix

        return result
    }

    /* tries each supported language level in turn; returns null when none of them parses the source */
    static CompilationUnit parse (final String src) {
        // Levels are tried in the order of LEVELS, and the first level that parses successfully
        // wins.
        for (LanguageLevel level in JavaConfigurationParser.LEVELS) {
            final def r = new JavaParser( JavaConfigurationParser.configuration( level ) ).parse( src )
            if (r.isSuccessful( ) && r.result.isPresent( )) {
                return r.result.get( )
            }

        }
        return null
    }
}
