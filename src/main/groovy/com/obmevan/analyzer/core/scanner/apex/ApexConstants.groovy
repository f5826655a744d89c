/*
 * Holds the Apex scanner's constants, including the Groovy script that LanguageIdentifier
 * evaluates with PROJECT_ROOT bound. The script sets canScan only when sfdx-project.json exists in
 * the project root. It then lists .cls and .trigger files directly in that root, since the
 * recursive flag is false. With no marker file, both lists stay empty. ApexConfigurationParser and
 * IZApexScanner read the returned map's shape.
 */
package com.obmevan.analyzer.core.scanner.apex

import com.obmevan.analyzer.core.dto.Rule

class ApexConstants {
    public static final Map<String, Rule> APEX_BUILT_IN_RULES = [:]

    static final String APEX_KEY = "apex"
    static final String DEFAULT_PROJECT_VERSION = "1.0.0"
    static final String APEX_IDENTIFIER_FILENAME = "sfdx-project.json"

    static final String IDENTIFIER_SCRIPT = """
        import org.apache.commons.io.FileUtils
        
        File identifier = new File(PROJECT_ROOT, 'sfdx-project.json')
        def canScan = identifier.exists()
        
        Collection<File> srcFiles = []
        Collection<File> triggerFiles = []
        if(canScan) {
             srcFiles = FileUtils.listFiles(
                    PROJECT_ROOT,
                    new String[] { 'cls' }, 
                    false                    
            )
            
            triggerFiles = FileUtils.listFiles(
                    PROJECT_ROOT,
                    new String[] {'trigger'}, 
                    false                    
            ) 
        }
        
        return [canScan: canScan, scanFiles: [srcFiles: srcFiles, triggerFiles: triggerFiles]]
"""
}
