/*
 * Collects the source files for a language under a project root and parses each one as JSON or
 * YAML into plain maps and lists. srcFiles defers file selection to LanguageIdentifier, load
 * parses by extension, and name maps YAML file names to JSON ones.
 */
package com.obmevan.analyzer.core.scanner.aws

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.evaluate.LanguageIdentifier
import com.obmevan.analyzer.core.utils.Constants

import groovy.json.JsonSlurper
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import org.yaml.snakeyaml.nodes.Tag

class AwsDocuments
{
    static Collection<File> srcFiles(File projectRoot, Analysis analysis, String language, String defaultScript)
    {
        // Any path that is not a directory is returned alone, skipping language detection.
        if (!projectRoot.isDirectory())
            return [ projectRoot ]
        ScanRequest scanRequest = new ScanRequest()
        scanRequest.sharedData.put(Constants.FALCON_MODULE_KEY, analysis.parsedConfiguration.get(Constants.FALCON_MODULE_KEY))
        scanRequest.languageIdentifierScript = analysis.languageIdentifierScript
        // A null result or missing list gives an empty collection, and entries that are not
        // regular files are dropped.
        def canScan = LanguageIdentifier.canScan(projectRoot, scanRequest, language, defaultScript)
        (canScan?.scanFiles?.srcFiles ?: []).findAll { it instanceof File && it.isFile() }
    }

    static def load(File file)
    {
        // Any name not ending in .json, in any case, is parsed as YAML.
        file.name.toLowerCase().endsWith(".json") ? new JsonSlurper().parse(file) :
                file.withInputStream { new Yaml(new StringTimestamps(new LoaderOptions())).load(it) }
    }

    // Safe YAML constructor that keeps timestamps as plain strings
    static class StringTimestamps extends SafeConstructor
    {
        StringTimestamps(LoaderOptions options)
        {
            super(options)
            // Timestamp scalars go through the string constructor, so they load as text rather
            // than dates.
            yamlConstructors.put(Tag.TIMESTAMP,yamlConstructors.get(Tag.STR))
        }
    }

    static String name(File file)
    {
        // Only a final .yml or .yaml suffix, in any case, is replaced, so stack.YAML becomes
        // stack.json.
        file.name.replaceFirst("(?i)\\.ya?ml\$",".json")
    }
}
