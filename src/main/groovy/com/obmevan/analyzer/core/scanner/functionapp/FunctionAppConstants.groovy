/*
 * Holds the function-app project key, default version, rule map and the Groovy detection script
 * that LanguageIdentifier runs with PROJECT_ROOT bound. The script requires a host.json whose
 * extensionBundle id matches the Functions bundle, then lists only top-level .json files. It maps
 * function-app-definition.json, functions.json and function-app-web-config.json to single files
 * and every other JSON file to funAppFiles. Because host.json is itself a top-level JSON file
 * outside the named three, it lands in funAppFiles, so a matching bundle id alone yields canScan
 * true.
 */
package com.obmevan.analyzer.core.scanner.functionapp

import com.obmevan.analyzer.core.dto.Rule

class FunctionAppConstants {

    /**
     * Starts empty; the scanner passes it to RulesEvaluator alongside the request's rules.
     */
    public static final Map<String, Rule> FUNCTION_APP_BUILT_IN_RULES = [:]

    /**
     * Used both as the identifier key for LanguageIdentifier.canScan and as the analysis project
     * type.
     */
    static final String FUNCTION_APP_KEY = "functionapp"
    /**
     * Assigned as projectVersion whenever detection succeeds.
     */
    static final String DEFAULT_PROJECT_VERSION = "1.0.0"

    static final List FUNCTION_APP_IDENTIFICATION_FILES = ["function.json"]

    // Detection script: checks host.json and collects the function app's JSON files
    static final String IDENTIFIER_SCRIPT = '''
    import groovy.json.JsonSlurper
    import org.apache.commons.io.FileUtils
    import java.util.stream.Collectors
    
    File hostFile = new File(PROJECT_ROOT, 'host.json')
    if(!hostFile.exists()) {
        return [canScan: false]
    }
    def host = new JsonSlurper().parse(hostFile)
    if(host?.extensionBundle?.id == 'Microsoft.Azure.Functions.ExtensionBundle') {
         boolean canScan = false
         Collection<File> files = FileUtils.listFiles(
                PROJECT_ROOT,
                new String[] { 'json' }, // file extensions
                false                    // recursive
        )
        
        def scanFiles = [:]
        List<File> functionFiles = files.stream()
                .filter(f -> (['function-app-definition.json'].contains(f.getName())))
                .collect(Collectors.toList())
                
        if(!functionFiles.isEmpty()) {
            scanFiles.put('funAppDefinition', functionFiles[0])
            canScan = true
        }        
        
        functionFiles = files.stream()
                .filter(f -> (['functions.json'].contains(f.getName())))
                .collect(Collectors.toList())
                
        if(!functionFiles.isEmpty()) {
            scanFiles.put('functions', functionFiles[0])
            canScan = true
        }        
        
        functionFiles = files.stream()
                .filter(f -> (['function-app-web-config.json'].contains(f.getName())))
                .collect(Collectors.toList())
                
        if(!functionFiles.isEmpty()) {
            scanFiles.put('funAppWebConfig', functionFiles[0])
            canScan = true
        }        
        
        functionFiles = files.stream()
                .filter(f -> (!['function-app-web-config.json', 'functions.json', 'function-app-definition.json'].contains(f.getName())))
                .collect(Collectors.toList())
        scanFiles.put('funAppFiles', functionFiles)  
        
        return [canScan: canScan || !functionFiles.isEmpty(), scanFiles: scanFiles]
    }
    return [canScan: false]
'''
}
