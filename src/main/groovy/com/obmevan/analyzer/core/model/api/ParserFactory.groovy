/*
 * Keeps one shared registry that maps lowercase language names and lowercase file extensions to
 * LanguageParser instances, and routes parse requests to the matching parser. registerParser fills
 * both maps from the parser's own name and extension list, so a parser must be registered before
 * any lookup or parse call can find it. parse(File) takes the extension from the file name and
 * looks it up, while parse(String, ...) looks up by language name; both throw
 * IllegalArgumentException when nothing matches. A later registration overwrites earlier ones key
 * by key.
 */
package com.obmevan.analyzer.core.model.api

import com.obmevan.analyzer.core.model.ast.CompilationUnit

/**
 * Parser Factory (singleton)
 *
 * Factory for creating and managing parser instances for different languages.
 */
class ParserFactory {

    /**
     * Created eagerly when the class loads; getInstance always hands out this same object, so
     * every caller shares the two parser maps below.
     */
    private static final ParserFactory INSTANCE = new ParserFactory()

    /**
     * Registered parsers indexed by file extension.
     */
    private Map<String, LanguageParser> parsersByExtension = [:]

    /**
     * Registered parsers indexed by language name.
     */
    private Map<String, LanguageParser> parsersByLanguage = [:]

    private ParserFactory() {}

    static ParserFactory getInstance() {
        return INSTANCE
    }

    /**
     * Register a parser for a language.
     *
     * @param parser the parser implementation to register
     */
    void registerParser(LanguageParser parser) {
        // Index by language name (lowercase for case-insensitive lookup)
        parsersByLanguage[parser.languageName.toLowerCase()] = parser

        // Index by each supported file extension
        parser.supportedExtensions.each { ext ->
            parsersByExtension[ext.toLowerCase()] = parser
        }
    }

    /**
     * Get parser for a file extension.
     *
     * @param extension file extension (without dot, e.g., "cs", "java")
     * @return the registered parser, or null if no parser found
     */
    LanguageParser getParserByExtension(String extension) {
        // Lowercasing here matches the lowercased keys written by registerParser, so 'CS' and 'cs'
        // find the same parser; an unknown extension gives null from the map, as does the empty
        // string from an extensionless file unless some parser listed an empty extension.
        return parsersByExtension[extension.toLowerCase()]
    }

    /**
     * Get parser for a language name.
     *
     * @param languageName language name (e.g., "csharp", "java")
     * @return the registered parser, or null if no parser found
     */
    LanguageParser getParserByLanguage(String languageName) {
        // Same case-insensitive rule as the extension lookup: 'CSharp' finds a parser registered
        // under 'csharp'.
        return parsersByLanguage[languageName.toLowerCase()]
    }

    /**
     * Parse a file using the appropriate parser.
     *
     * Automatically selects the parser based on file extension.
     *
     * @param sourceFile the source file to parse
     * @return CompilationUnit representing the parsed file
     * @throws IllegalArgumentException if no parser is registered for the file type
     */
    CompilationUnit parse(File sourceFile) {
        // Extract file extension (without dot)
        def extension = getFileExtension(sourceFile)

        // Look up parser
        def parser = getParserByExtension(extension)
        // Groovy truth treats the null from a failed lookup as false, so an unsupported extension
        // such as 'txt', or '' for a name like 'Makefile', ends here instead of reaching a parser.
        if (!parser) {
            throw new IllegalArgumentException("No parser registered for file extension: ${extension}")
        }

        // Delegate to the parser
        return parser.parse(sourceFile)
    }

    /**
     * Parse source code text with explicit language.
     *
     * @param languageName the language name (e.g., "csharp", "java")
     * @param sourceCode the source code to parse
     * @param fileName optional file name for error reporting
     * @return CompilationUnit representing the parsed code
     * @throws IllegalArgumentException if no parser is registered for the language
     */
    CompilationUnit parse(String languageName, String sourceCode, String fileName = null) {
        // Look up parser
        def parser = getParserByLanguage(languageName)
        if (!parser) {
            throw new IllegalArgumentException("No parser registered for language: ${languageName}")
        }

        // Delegate to the parser
        return parser.parse(sourceCode, fileName)
    }

    /**
     * Get all registered parsers.
     *
     * @return list of registered parser instances
     */
    List<LanguageParser> getAllParsers() {
        // One entry per distinct language name; a parser displaced by a later registration under
        // the same name is not listed here, even if it still serves extensions the newcomer did
        // not claim.
        return parsersByLanguage.values().toList()
    }

    /**
     * Get all supported file extensions across all registered parsers.
     *
     * @return sorted list of unique extensions
     */
    List<String> getSupportedExtensions() {
        // Keys are already lowercase and unique, so sorting alone gives a duplicate-free list:
        // registrations listing ['java'] and ['CS', 'cs'] give ['cs', 'java'].
        return parsersByExtension.keySet().toList().sort()
    }

    /**
     * Check if a parser is registered for a file extension.
     *
     * @param extension file extension (without dot)
     * @return true if a parser is registered, false otherwise
     */
    boolean isExtensionSupported(String extension) {
        // Checks key presence using the same lowercase key form as the lookups, so the answer
        // agrees with whether getParserByExtension would find a parser.
        return parsersByExtension.containsKey(extension.toLowerCase())
    }

    /**
     * Extract file extension from a file (without dot).
     *
     * @param file the file
     * @return file extension (without dot), or empty string if no extension
     */
    private String getFileExtension(File file) {
        def name = file.name
        def lastDot = name.lastIndexOf('.')
        // Using lastDot > 0 rather than >= 0 makes a leading-dot name like '.gitignore' count as
        // having no extension; 'archive.tar.gz' yields only 'gz', and 'Foo.CS' yields 'CS', which
        // the lookup then lowercases.
        return (lastDot > 0) ? name.substring(lastDot + 1) : ''
    }
}
