/*
 * Renders a parse result as one self-contained HTML page in which each compilation unit, and each
 * namespace, class, method and statement node, can be expanded or collapsed in the browser.
 * generateHtml joins five pieces in a fixed order: a static header with CSS, a statistics summary,
 * a file list, one block per compilation unit, and a footer that carries the JavaScript. The
 * markup is split across these pieces, so the footer closes wrappers that earlier pieces opened.
 * Declarations are walked recursively: namespaces recurse through generateDeclaration, classes
 * render their fields, properties and methods, methods render their body statements, and
 * statements recurse into their branches and summarise expressions inline. The counter
 * nodeIdCounter is the only shared state; it gives each collapsible node a distinct element id
 * that the footer's toggleNode function looks up.
 */
package com.obmevan.analyzer.core.model.serialization

import com.obmevan.analyzer.core.model.ParseResult
import com.obmevan.analyzer.core.model.ast.CompilationUnit
import com.obmevan.analyzer.core.model.ast.common.Comment
import com.obmevan.analyzer.core.model.ast.common.SourceRange
import com.obmevan.analyzer.core.model.ast.declarations.ClassDeclaration
import com.obmevan.analyzer.core.model.ast.declarations.Declaration
import com.obmevan.analyzer.core.model.ast.declarations.EnumDeclaration
import com.obmevan.analyzer.core.model.ast.declarations.FieldDeclaration
import com.obmevan.analyzer.core.model.ast.declarations.InterfaceDeclaration
import com.obmevan.analyzer.core.model.ast.declarations.MethodDeclaration
import com.obmevan.analyzer.core.model.ast.declarations.NamespaceDeclaration
import com.obmevan.analyzer.core.model.ast.declarations.PropertyDeclaration
import com.obmevan.analyzer.core.model.ast.expressions.ArrayAccessExpression
import com.obmevan.analyzer.core.model.ast.expressions.AssignmentExpression
import com.obmevan.analyzer.core.model.ast.expressions.BinaryExpression
import com.obmevan.analyzer.core.model.ast.expressions.CastExpression
import com.obmevan.analyzer.core.model.ast.expressions.Expression
import com.obmevan.analyzer.core.model.ast.expressions.IdentifierExpression
import com.obmevan.analyzer.core.model.ast.expressions.LiteralExpression
import com.obmevan.analyzer.core.model.ast.expressions.MemberAccessExpression
import com.obmevan.analyzer.core.model.ast.expressions.MethodInvocationExpression
import com.obmevan.analyzer.core.model.ast.expressions.ObjectCreationExpression
import com.obmevan.analyzer.core.model.ast.expressions.ThisExpression
import com.obmevan.analyzer.core.model.ast.expressions.UnaryExpression
import com.obmevan.analyzer.core.model.ast.statements.BlockStatement
import com.obmevan.analyzer.core.model.ast.statements.ExpressionStatement
import com.obmevan.analyzer.core.model.ast.statements.ForStatement
import com.obmevan.analyzer.core.model.ast.statements.IfStatement
import com.obmevan.analyzer.core.model.ast.statements.ReturnStatement
import com.obmevan.analyzer.core.model.ast.statements.Statement
import com.obmevan.analyzer.core.model.ast.statements.WhileStatement

/**
 * Serializes ParseResult to HTML with collapsible tree structure.
 * Provides a visual AST explorer in the browser.
 */
class HtmlSerializer {

    /**
     * Next number for a "node-N" element id. generateNamespace, generateClass, generateMethod and
     * generateStatement each take one in the order they are visited, so ids follow a depth-first
     * walk of the tree. It is never reset, so a second generateHtml call on the same instance
     * starts where the first stopped. Ids stay distinct within each page, which getElementById in
     * toggleNode relies on.
     */
    private int nodeIdCounter = 0

    /**
     * Generate HTML representation of a ParseResult.
     * @param result ParseResult to generate HTML for
     * @return HTML string with interactive tree view
     */
    String generateHtml(ParseResult result) {
        // The order of the appends matters: htmlHeader leaves the body and container div open, and
        // generateFileList leaves the content div open so the compilation-unit blocks nest inside
        // it. htmlFooter closes both, so reordering or dropping a piece leaves unbalanced markup.
        def html = new StringBuilder()

        // HTML header with CSS
        html << htmlHeader()

        // Summary statistics
        html << generateSummary(result)

        // File list
        html << generateFileList(result)

        // Compilation units with tree structure
        result.compilationUnits.eachWithIndex { unit, index ->
            html << generateCompilationUnit(unit, index)
        }

        // HTML footer with JavaScript
        html << htmlFooter()

        return html.toString()
    }

    /**
     * Generate HTML to a file.
     * @param result ParseResult to serialize
     * @param outputFile Output file
     */
    void generateHtmlToFile(ParseResult result, File outputFile) {
        // Builds the whole page in memory first, then replaces any existing content of outputFile
        // in one write, in the UTF-8 that the page declares.
        outputFile.setText(generateHtml(result), 'UTF-8')
    }

    // =====================================================================
    //  HTML Template Components
    // =====================================================================

    private String htmlHeader() {
        '''<!DOCTYPE html>
<html lang="en">
<head>
    <meta charset="UTF-8">
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <title>Parser Results - AST Visualization</title>
    <style>
        * {
            margin: 0;
            padding: 0;
            box-sizing: border-box;
        }

        body {
            font-family: 'Segoe UI', Tahoma, Geneva, Verdana, sans-serif;
            background: linear-gradient(135deg, #667eea 0%, #764ba2 100%);
            padding: 20px;
            line-height: 1.6;
        }

        .container {
            max-width: 1400px;
            margin: 0 auto;
            background: white;
            border-radius: 12px;
            box-shadow: 0 20px 60px rgba(0,0,0,0.3);
            overflow: hidden;
        }

        .header {
            background: linear-gradient(135deg, #667eea 0%, #764ba2 100%);
            color: white;
            padding: 30px;
            text-align: center;
        }

        .header h1 {
            font-size: 2.5em;
            margin-bottom: 10px;
            text-shadow: 2px 2px 4px rgba(0,0,0,0.2);
        }

        .header p {
            font-size: 1.1em;
            opacity: 0.9;
        }

        .summary {
            display: grid;
            grid-template-columns: repeat(auto-fit, minmax(200px, 1fr));
            gap: 20px;
            padding: 30px;
            background: #f8f9fa;
            border-bottom: 3px solid #e9ecef;
        }

        .stat-card {
            background: white;
            padding: 20px;
            border-radius: 8px;
            box-shadow: 0 2px 8px rgba(0,0,0,0.1);
            text-align: center;
            transition: transform 0.2s;
        }

        .stat-card:hover {
            transform: translateY(-5px);
            box-shadow: 0 4px 12px rgba(0,0,0,0.15);
        }

        .stat-card .value {
            font-size: 2.5em;
            font-weight: bold;
            color: #667eea;
            display: block;
        }

        .stat-card .label {
            color: #6c757d;
            font-size: 0.9em;
            text-transform: uppercase;
            letter-spacing: 1px;
            margin-top: 5px;
        }

        .stat-card.success .value { color: #28a745; }
        .stat-card.warning .value { color: #ffc107; }
        .stat-card.error .value { color: #dc3545; }

        .content {
            padding: 30px;
        }

        .file-list {
            background: #f8f9fa;
            padding: 20px;
            border-radius: 8px;
            margin-bottom: 30px;
        }

        .file-list h2 {
            color: #495057;
            margin-bottom: 15px;
            font-size: 1.5em;
        }

        .file-list ul {
            list-style: none;
        }

        .file-list li {
            padding: 10px;
            background: white;
            margin-bottom: 8px;
            border-radius: 5px;
            border-left: 4px solid #667eea;
            display: flex;
            justify-content: space-between;
            align-items: center;
        }

        .file-list .file-name {
            font-family: 'Courier New', monospace;
            color: #495057;
        }

        .file-list .file-status {
            font-size: 0.85em;
            padding: 4px 12px;
            border-radius: 12px;
            font-weight: bold;
        }

        .file-list .status-success {
            background: #d4edda;
            color: #155724;
        }

        .file-list .status-error {
            background: #f8d7da;
            color: #721c24;
        }

        .compilation-unit {
            margin-bottom: 40px;
            border: 2px solid #e9ecef;
            border-radius: 8px;
            overflow: hidden;
        }

        .unit-header {
            background: linear-gradient(135deg, #667eea 0%, #764ba2 100%);
            color: white;
            padding: 20px;
            cursor: pointer;
            display: flex;
            justify-content: space-between;
            align-items: center;
        }

        .unit-header:hover {
            opacity: 0.95;
        }

        .unit-header h3 {
            font-size: 1.3em;
        }

        .unit-content {
            padding: 20px;
            display: none;
        }

        .unit-content.active {
            display: block;
        }

        .ast-node {
            margin: 10px 0;
            padding: 15px;
            background: #f8f9fa;
            border-left: 4px solid #667eea;
            border-radius: 5px;
        }

        .ast-node.class { border-left-color: #667eea; }
        .ast-node.method { border-left-color: #28a745; }
        .ast-node.field { border-left-color: #ffc107; }
        .ast-node.property { border-left-color: #17a2b8; }
        .ast-node.namespace { border-left-color: #6f42c1; }
        .ast-node.statement { border-left-color: #fd7e14; }

        .node-header {
            display: flex;
            justify-content: space-between;
            align-items: center;
            cursor: pointer;
            padding: 5px;
            border-radius: 3px;
            transition: background 0.2s;
        }

        .node-header:hover {
            background: rgba(0,0,0,0.03);
        }

        .node-title {
            font-weight: bold;
            color: #495057;
        }

        .node-type {
            font-size: 0.8em;
            padding: 3px 10px;
            border-radius: 12px;
            font-weight: bold;
            text-transform: uppercase;
        }

        .node-type.class { background: #e7f0ff; color: #0056b3; }
        .node-type.method { background: #d4edda; color: #155724; }
        .node-type.field { background: #fff3cd; color: #856404; }
        .node-type.property { background: #d1ecf1; color: #0c5460; }
        .node-type.namespace { background: #e2d9f3; color: #4a148c; }
        .node-type.statement { background: #ffe5cc; color: #cc5200; }

        .comment-box {
            background: #f0f8ff;
            border-left: 3px solid #4a90e2;
            padding: 10px;
            margin: 10px 0;
            border-radius: 4px;
            font-family: 'Courier New', monospace;
            font-size: 0.9em;
            color: #2c5aa0;
        }

        .comment-box.documentation {
            background: #fffbea;
            border-left-color: #f39c12;
            color: #856404;
        }

        .comment-icon {
            font-size: 1.2em;
            margin-right: 5px;
        }

        .source-code-box {
            background: #f8f9fa;
            border: 1px solid #dee2e6;
            border-radius: 4px;
            margin: 10px 0;
            padding: 0;
            overflow-x: auto;
        }

        .source-code-box pre {
            margin: 0;
            padding: 15px;
            font-family: 'Courier New', Consolas, monospace;
            font-size: 0.85em;
            line-height: 1.5;
            color: #333;
        }

        .source-code-box code {
            background: none;
            padding: 0;
        }

        .node-details {
            margin-top: 15px;
            padding: 15px;
            background: white;
            border-radius: 5px;
            display: none;
        }

        .node-details.active {
            display: block;
        }

        .detail-row {
            margin: 8px 0;
            display: flex;
            gap: 10px;
        }

        .detail-label {
            font-weight: bold;
            color: #6c757d;
            min-width: 120px;
        }

        .detail-value {
            color: #495057;
            font-family: 'Courier New', monospace;
            flex: 1;
        }

        .badge {
            display: inline-block;
            padding: 3px 8px;
            border-radius: 3px;
            font-size: 0.85em;
            margin-right: 5px;
            background: #e9ecef;
            color: #495057;
        }

        .badge.public { background: #d4edda; color: #155724; }
        .badge.private { background: #f8d7da; color: #721c24; }
        .badge.protected { background: #fff3cd; color: #856404; }
        .badge.static { background: #d1ecf1; color: #0c5460; }
        .badge.annotation { background: #e7d4f5; color: #6f42c1; font-weight: bold; }

        .nested-nodes {
            margin-left: 20px;
            padding-left: 20px;
            border-left: 2px solid #dee2e6;
        }

        .source-location {
            font-size: 0.85em;
            color: #6c757d;
            font-family: 'Courier New', monospace;
        }

        .line-number {
            font-family: 'Courier New', monospace;
            background: #e9ecef;
            padding: 2px 8px;
            border-radius: 4px;
            color: #495057;
            font-weight: bold;
            font-size: 0.9em;
        }

        .toggle-icon {
            transition: transform 0.3s;
            display: inline-block;
        }

        .toggle-icon.rotated {
            transform: rotate(90deg);
        }

        .footer {
            background: #343a40;
            color: white;
            text-align: center;
            padding: 20px;
            font-size: 0.9em;
        }

        .expand-all {
            background: white;
            color: #667eea;
            border: 2px solid white;
            padding: 8px 20px;
            border-radius: 5px;
            cursor: pointer;
            font-weight: bold;
            transition: all 0.3s;
        }

        .expand-all:hover {
            background: rgba(255,255,255,0.9);
            transform: scale(1.05);
        }
    </style>
</head>
<body>
    <div class="container">
        <div class="header">
            <h1>🎯 Parser Results</h1>
            <p>AST Visualization Report</p>
        </div>
'''
    }

    /**
     * Builds a grid of six statistic cards. A card's extra CSS class picks the value colour
     * defined in htmlHeader: success is green, warning yellow and error red. For example, zero
     * errors and three warnings give the errors card the class success and the warnings card the
     * class warning.
     */
    private String generateSummary(ParseResult result) {
        // The status card gets the success class and a tick when the result reports success, and
        // the error class and a cross otherwise.
        def successClass = result.isSuccessful() ? 'success' : 'error'
        def successText = result.isSuccessful() ? '✓' : '✗'

        """
        <div class="summary">
            <div class="stat-card">
                <span class="value">${result.fileCount}</span>
                <span class="label">Files Parsed</span>
            </div>
            <div class="stat-card">
                <span class="value">${result.totalDeclarations}</span>
                <span class="label">Declarations</span>
            </div>
            <div class="stat-card ${result.totalErrors > 0 ? 'error' : 'success'}">
                <span class="value">${result.totalErrors}</span>
                <span class="label">Errors</span>
            </div>
            <div class="stat-card ${result.totalWarnings > 0 ? 'warning' : 'success'}">
                <span class="value">${result.totalWarnings}</span>
                <span class="label">Warnings</span>
            </div>
            <div class="stat-card">
                <span class="value">${result.parseTimeMs}ms</span>
                <span class="label">Parse Time</span>
            </div>
            <div class="stat-card ${successClass}">
                <span class="value">${successText}</span>
                <span class="label">Status</span>
            </div>
        </div>
"""
    }

    /**
     * Opens the content wrapper and lists each compilation unit with a status pill. The content
     * div is left open here and is closed by htmlFooter, so the compilation-unit blocks appended
     * afterwards sit inside it.
     */
    private String generateFileList(ParseResult result) {
        def html = new StringBuilder()

        html << """
        <div class="content">
            <div class="file-list">
                <h2>📁 Files Parsed</h2>
                <ul>
"""

        // Only the last path segment is shown, so units with the same file name in different
        // directories get identical labels. Order follows result.compilationUnits, the same order
        // that supplies the indexes used later for the unit blocks.
        result.compilationUnits.each { unit ->
            def fileName = new File(unit.filePath).name
            def status = unit.isSuccessful() ? 'success' : 'error'
            // A failed unit shows its error count, e.g. "✗ 2 errors". The status word also becomes
            // the suffix of the status-success or status-error CSS class.
            def statusText = unit.isSuccessful() ? '✓ Success' : "✗ ${unit.errorCount} errors"

            html << """
                    <li>
                        <span class="file-name">${escapeHtml(fileName)}</span>
                        <span class="file-status status-${status}">${statusText}</span>
                    </li>
"""
        }

        // Closes only the list and the file-list box; the enclosing content div stays open.
        html << """
                </ul>
            </div>
"""

        return html.toString()
    }

    /**
     * Emits one collapsible block per unit. The header's onclick calls toggleUnit with the same
     * index that names the "unit-N" content div and the "toggle-N" arrow, so all three must stay
     * in step. Content divs start hidden by the unit-content CSS rule until the script adds the
     * active class.
     */
    private String generateCompilationUnit(CompilationUnit unit, int index) {
        def fileName = new File(unit.filePath).name
        def html = new StringBuilder()

        html << """
        <div class="compilation-unit">
            <div class="unit-header" onclick="toggleUnit(${index})">
                <h3>📄 ${escapeHtml(fileName)}</h3>
                <button class="expand-all">
                    <span class="toggle-icon" id="toggle-${index}">▶</span>
                    Expand
                </button>
            </div>
            <div class="unit-content" id="unit-${index}">
"""

        // Using directives
        if (unit.usingDirectives) {
            // Shown only when the unit has using directives, since Groovy truth skips both a null
            // and an empty list. The title carries the directive count.
            html << """
                <div class="ast-node namespace">
                    <div class="node-header">
                        <span class="node-title">📦 Using Directives (${unit.usingDirectives.size()})</span>
                    </div>
                    <div class="detail-row">
"""
            // One badge per directive, showing the escaped full name of its namespace.
            unit.usingDirectives.each { usingDir ->
                html << "<span class=\"badge\">${escapeHtml(usingDir.namespace.fullName)}</span>"
            }
            html << """
                    </div>
                </div>
"""
        }

        // Declarations
        unit.declarations.each { decl ->
            html << generateDeclaration(decl, 0)
        }

        // Closes the unit-content and compilation-unit divs opened at the start of this method.
        html << """
            </div>
        </div>
"""

        return html.toString()
    }

    /**
     * Dispatches on the runtime type of the declaration, passing depth on so the callee can
     * compute its left margin. Any type not matched here yields an empty string and simply does
     * not appear on the page.
     */
    private String generateDeclaration(Declaration decl, int depth) {
        if (decl instanceof NamespaceDeclaration) {
            return generateNamespace(decl, depth)
        } else if (decl instanceof ClassDeclaration) {
            return generateClass(decl, depth)
        } else if (decl instanceof InterfaceDeclaration) {
            return generateInterface(decl, depth)
        } else if (decl instanceof EnumDeclaration) {
            return generateEnum(decl, depth)
        }
        return ''
    }

    /**
     * Returns an empty string for a null comment, which lets callers append the result without
     * checking. Documentation comments get the extra documentation class (a yellow box) and a book
     * icon; other comments get a speech bubble.
     */
    private String generateCommentBox(Comment comment, boolean isDocumentation) {
        if (!comment) return ''

        def cssClass = isDocumentation ? 'comment-box documentation' : 'comment-box'
        def icon = isDocumentation ? '📖' : '💬'

        """
                <div class="${cssClass}">
                    <span class="comment-icon">${icon}</span>
                    ${escapeHtml(comment.text)}
                </div>
"""
    }

    /**
     * Replaces the five characters that are special in HTML text and in quoted attributes; null
     * and empty input both give an empty string. The ampersand must be replaced first, or the
     * ampersands introduced by the later entities would be escaped again and "<" would end up as
     * "&amp;lt;". With the order used, 'a<b & "c"' becomes 'a&lt;b &amp; &quot;c&quot;'.
     */
    private String escapeHtml(String text) {
        if (!text) return ''
        return text
            .replace('&', '&amp;')
            .replace('<', '&lt;')
            .replace('>', '&gt;')
            .replace('"', '&quot;')
            .replace("'", '&#39;')
    }

    /**
     * Renders a namespace as a collapsible node whose details list its full name and member count,
     * followed by its inner declarations one level deeper. depth sets the left margin at 20 pixels
     * per level, so a namespace nested in another is indented 20px and its classes 40px.
     */
    private String generateNamespace(NamespaceDeclaration ns, int depth) {
        // The id is taken before nested declarations are rendered, so a parent always gets a
        // smaller number than its children.
        def nodeId = "node-${nodeIdCounter++}"
        def html = new StringBuilder()

        // The node-details div opened here stays open until after the nested declarations, which
        // places them inside the collapsible part.
        html << """
        <div class="ast-node namespace" style="margin-left: ${depth * 20}px;">
            <div class="node-header" onclick="toggleNode('${nodeId}')">
                <div>
                    <span class="node-title">📦 ${escapeHtml(ns.qualifiedName.fullName)}</span>
                    ${generateSourceLocation(ns.sourceRange)}
                </div>
                <span class="node-type namespace">Namespace</span>
            </div>
            <div class="node-details" id="${nodeId}">
                <div class="detail-row">
                    <span class="detail-label">Full Name:</span>
                    <span class="detail-value">${escapeHtml(ns.qualifiedName.fullName)}</span>
                </div>
                <div class="detail-row">
                    <span class="detail-label">Members:</span>
                    <span class="detail-value">${ns.declarations.size()} declarations</span>
                </div>
                <div class="nested-nodes">
"""

        // Recursing through generateDeclaration lets a namespace hold namespaces, classes,
        // interfaces or enums. The nested-nodes div opened above wraps all of them and is closed
        // right after the loop.
        ns.declarations.each { innerDecl ->
            html << generateDeclaration(innerDecl, depth + 1)
        }

        html << """
                </div>
            </div>
        </div>
"""

        return html.toString()
    }

    /**
     * Renders a class node: a header with the name and start location, then hidden details. The
     * details hold comments, name, annotations, modifier badges, member count, base types, the
     * members grouped by kind and finally the raw source text.
     */
    private String generateClass(ClassDeclaration cls, int depth) {
        def nodeId = "node-${nodeIdCounter++}"
        def html = new StringBuilder()

        html << """
        <div class="ast-node class" style="margin-left: ${depth * 20}px;">
            <div class="node-header" onclick="toggleNode('${nodeId}')">
                <div>
                    <span class="node-title">🏛️ ${escapeHtml(cls.name.text)}</span>
                    ${generateSourceLocation(cls.sourceRange)}
                </div>
                <span class="node-type class">Class</span>
            </div>
            <div class="node-details" id="${nodeId}">
"""

        // Add documentation comments
        if (cls.documentation) {
            // Documentation is rendered first and in the documentation style.
            html << generateCommentBox(cls.documentation, true)
        }

        // Add inline comments
        if (cls.comments && !cls.comments.isEmpty()) {
            // The comments list may also contain the documentation comment. Skipping the entry
            // equal to it keeps that comment from appearing twice, once as documentation and once
            // as an inline comment.
            cls.comments.each { comment ->
                if (comment != cls.documentation) {
                    html << generateCommentBox(comment, false)
                }
            }
        }

        html << """
                <div class="detail-row">
                    <span class="detail-label">Name:</span>
                    <span class="detail-value">${escapeHtml(cls.name.text)}</span>
                </div>
"""

        // Annotations
        if (cls.annotations && !cls.annotations.isEmpty()) {
            html << """
                <div class="detail-row">
                    <span class="detail-label">Annotations:</span>
                    <span class="detail-value">
"""
            cls.annotations.each { annotation ->
                html << "<span class=\"badge annotation\">${escapeHtml(annotation.toString())}</span>"
            }
            html << """
                    </span>
                </div>
"""
        }

        html << """
                <div class="detail-row">
                    <span class="detail-label">Modifiers:</span>
                    <span class="detail-value">
"""

        // Each modifier becomes a badge whose lower-cased text is also its CSS class. "public",
        // "private", "protected" and "static" get their own colours from htmlHeader; any other
        // modifier keeps the plain badge style.
        cls.modifiers.toList().each { mod ->
            html << "<span class=\"badge ${mod.toLowerCase()}\">${mod}</span>"
        }

        html << """
                    </span>
                </div>
                <div class="detail-row">
                    <span class="detail-label">Members:</span>
                    <span class="detail-value">${cls.members.size()}</span>
                </div>
"""

        // Base types are joined with a comma and a space before escaping, so bases Foo and IBar<T>
        // show as "Foo, IBar&lt;T&gt;".
        if (cls.baseTypes) {
            html << """
                <div class="detail-row">
                    <span class="detail-label">Base Types:</span>
                    <span class="detail-value">${escapeHtml(cls.baseTypes.collect { it.toString() }.join(', '))}</span>
                </div>
"""
        }

        html << """
                <div class="nested-nodes">
"""

        // Separate members by type
        def methods = cls.members.findAll { it instanceof MethodDeclaration }
        // Members are partitioned by kind and shown as fields, then properties, then methods,
        // regardless of source order. Members of any other kind are counted in the Members row
        // above but do not appear in these lists.
        def fields = cls.members.findAll { it instanceof FieldDeclaration }
        def properties = cls.members.findAll { it instanceof PropertyDeclaration }

        // Display fields first
        if (fields) {
            // Each group heading carries its count and is left out when the group is empty.
            html << "<h4 style=\"color: #495057; margin: 15px 0 10px 0;\">Fields (${fields.size()})</h4>"
            fields.each { field ->
                html << generateField(field)
            }
        }

        // Display properties
        if (properties) {
            html << "<h4 style=\"color: #495057; margin: 15px 0 10px 0;\">Properties (${properties.size()})</h4>"
            properties.each { prop ->
                html << generateProperty(prop)
            }
        }

        // Display methods
        if (methods) {
            html << "<h4 style=\"color: #495057; margin: 15px 0 10px 0;\">Methods (${methods.size()})</h4>"
            methods.each { method ->
                html << generateMethod(method)
            }
        }

        // Closes the nested-nodes div, so the source text box added next appears below the member
        // list.
        html << """
                </div>
"""

        // Add source text if available
        if (cls.sourceText) {
            // The source box is added only when the class carries non-empty source text.
            html << generateSourceText(cls.sourceText)
        }

        html << """
            </div>
        </div>
"""

        return html.toString()
    }

    /**
     * Renders a method node with comments, name, annotations, return type, modifiers, parameter
     * count and signature. It then adds the body statements as nested collapsible statement nodes,
     * and finally the source text. Unlike classes and namespaces it takes no depth; its
     * indentation comes from the enclosing nested-nodes container.
     */
    private String generateMethod(MethodDeclaration method) {
        def nodeId = "node-${nodeIdCounter++}"
        def html = new StringBuilder()

        html << """
        <div class="ast-node method">
            <div class="node-header" onclick="toggleNode('${nodeId}')">
                <div>
                    <span class="node-title">⚡ ${escapeHtml(method.name.text)}</span>
                    ${generateSourceLocation(method.sourceRange)}
                </div>
                <span class="node-type method">Method</span>
            </div>
            <div class="node-details" id="${nodeId}">
"""

        // Add documentation comments
        if (method.documentation) {
            html << generateCommentBox(method.documentation, true)
        }

        // Add inline comments
        if (method.comments && !method.comments.isEmpty()) {
            method.comments.each { comment ->
                if (comment != method.documentation) {
                    html << generateCommentBox(comment, false)
                }
            }
        }

        html << """
                <div class="detail-row">
                    <span class="detail-label">Name:</span>
                    <span class="detail-value">${escapeHtml(method.name.text)}</span>
                </div>
"""

        // Annotations
        if (method.annotations && !method.annotations.isEmpty()) {
            html << """
                <div class="detail-row">
                    <span class="detail-label">Annotations:</span>
                    <span class="detail-value">
"""
            method.annotations.each { annotation ->
                html << "<span class=\"badge annotation\">${escapeHtml(annotation.toString())}</span>"
            }
            html << """
                    </span>
                </div>
"""
        }

        // The return type is printed through its toString and escaped, so generic angle brackets
        // display literally.
        html << """
                <div class="detail-row">
                    <span class="detail-label">Return Type:</span>
                    <span class="detail-value">${escapeHtml(method.returnType.toString())}</span>
                </div>
                <div class="detail-row">
                    <span class="detail-label">Modifiers:</span>
                    <span class="detail-value">
"""

        // Same modifier-badge scheme as for classes: the lower-cased modifier names the CSS class.
        method.modifiers.toList().each { mod ->
            html << "<span class=\"badge ${mod.toLowerCase()}\">${mod}</span>"
        }

        html << """
                    </span>
                </div>
                <div class="detail-row">
                    <span class="detail-label">Parameters:</span>
                    <span class="detail-value">${method.parameters.size()}</span>
                </div>
"""

        // Show parameter signature
        if (method.parameters) {
            // The signature lists one "type name" line per parameter in declaration order. It is
            // skipped when there are no parameters, while the Parameters row above still shows 0.
            html << """
                <div class="detail-row">
                    <span class="detail-label">Signature:</span>
                    <span class="detail-value">
"""
            method.parameters.each { param ->
                html << "<div>${escapeHtml(param.type.toString())} ${escapeHtml(param.name.text)}</div>"
            }
            html << """
                    </span>
                </div>
"""
        }

        // Show statement count and statements
        if (method.body && method.body.statements) {
            // The body section appears only when the method has a body with at least one
            // statement, so a method without a body or with an empty one shows no Body row.
            html << """
                <div class="detail-row">
                    <span class="detail-label">Body:</span>
                    <span class="detail-value">${method.body.statements.size()} statements</span>
                </div>
                <div class="nested-nodes">
"""
            // Each top-level statement becomes its own collapsible node; deeper statements are
            // reached through generateStatement's recursion.
            method.body.statements.each { stmt ->
                html << generateStatement(stmt)
            }
            html << """
                </div>
"""
        }

        // Add source text if available
        if (method.sourceText) {
            html << generateSourceText(method.sourceText)
        }

        html << """
            </div>
        </div>
"""

        return html.toString()
    }

    /**
     * Fields are rendered fully expanded: there is no node id and no toggle. The Type and
     * Modifiers rows sit directly in the node rather than in a hidden details div, so fields do
     * not advance nodeIdCounter.
     */
    private String generateField(FieldDeclaration field) {
        def html = new StringBuilder()

        html << """
        <div class="ast-node field">
            <div class="node-header">
                <div>
                    <span class="node-title">📊 ${escapeHtml(field.name.text)}</span>
                    ${generateSourceLocation(field.sourceRange)}
                </div>
                <span class="node-type field">Field</span>
            </div>
            <div class="detail-row">
                <span class="detail-label">Type:</span>
                <span class="detail-value">${escapeHtml(field.type.toString())}</span>
            </div>
            <div class="detail-row">
                <span class="detail-label">Modifiers:</span>
                <span class="detail-value">
"""

        // Lower-cased modifier names double as CSS classes, as in generateClass.
        field.modifiers.toList().each { mod ->
            html << "<span class=\"badge ${mod.toLowerCase()}\">${mod}</span>"
        }

        html << """
                </span>
            </div>
        </div>
"""

        return html.toString()
    }

    /**
     * Mirrors generateField with the property styling: Type and Modifiers rows that are always
     * visible, no toggle and no id.
     */
    private String generateProperty(PropertyDeclaration prop) {
        def html = new StringBuilder()

        html << """
        <div class="ast-node property">
            <div class="node-header">
                <div>
                    <span class="node-title">🔧 ${escapeHtml(prop.name.text)}</span>
                    ${generateSourceLocation(prop.sourceRange)}
                </div>
                <span class="node-type property">Property</span>
            </div>
            <div class="detail-row">
                <span class="detail-label">Type:</span>
                <span class="detail-value">${escapeHtml(prop.type.toString())}</span>
            </div>
            <div class="detail-row">
                <span class="detail-label">Modifiers:</span>
                <span class="detail-value">
"""

        prop.modifiers.toList().each { mod ->
            html << "<span class=\"badge ${mod.toLowerCase()}\">${mod}</span>"
        }

        html << """
                </span>
            </div>
        </div>
"""

        return html.toString()
    }

    /**
     * Renders any statement as a collapsible node titled with the simple name of its runtime
     * class. It then appends the line range, the source text and details specific to the statement
     * type. For if, while and block statements those details call back into this method, so a
     * statement tree is emitted depth-first with one node id per statement.
     */
    private String generateStatement(Statement stmt) {
        def nodeId = "node-${nodeIdCounter++}"
        def html = new StringBuilder()

        // The simple class name serves as the title, the badge text and the key for
        // getStatementIcon, so renaming a statement class changes its icon to the default.
        def stmtType = stmt.class.simpleName
        def icon = getStatementIcon(stmtType)

        html << """
        <div class="ast-node statement">
            <div class="node-header" onclick="toggleNode('${nodeId}')">
                <div>
                    <span class="node-title">${icon} ${stmtType}</span>
                    ${generateSourceLocation(stmt.sourceRange)}
                </div>
                <span class="node-type statement">${stmtType}</span>
            </div>
            <div class="node-details" id="${nodeId}">
"""

        // Show the statement's line range
        if (stmt.sourceRange?.start) {
            // The start is printed as line:column, e.g. "12:5".
            html << """
                <div class="detail-row">
                    <span class="detail-label">Line:</span>
                    <span class="detail-value">
                        <span class="line-number">${stmt.sourceRange.start.line}:${stmt.sourceRange.start.column}</span>
"""
            if (stmt.sourceRange.end && stmt.sourceRange.end.line != stmt.sourceRange.start.line) {
                html << " to <span class=\"line-number\">${stmt.sourceRange.end.line}:${stmt.sourceRange.end.column}</span>"
            }
            html << """
                    </span>
                </div>
"""
        }

        // Show source text for this statement
        if (stmt.sourceText) {
            // Here the statement's source is shown inline, in a code element inside the details
            // row, not in the pre box used by generateSourceText.
            html << """
                <div class="detail-row">
                    <span class="detail-label">Source:</span>
                    <span class="detail-value"><code>${escapeHtml(stmt.sourceText)}</code></span>
                </div>
"""
        }

        html << "\n"

        // Add statement-specific details
        if (stmt instanceof ReturnStatement) {
            // The type checks come before the generic fallback; a statement type without a branch
            // here gets only a Type row.
            html << generateReturnStatement(stmt)
        } else if (stmt instanceof IfStatement) {
            html << generateIfStatement(stmt)
        } else if (stmt instanceof WhileStatement) {
            html << generateWhileStatement(stmt)
        } else if (stmt instanceof ForStatement) {
            html << generateForStatement(stmt)
        } else if (stmt instanceof BlockStatement) {
            html << generateBlockStatement(stmt)
        } else if (stmt instanceof ExpressionStatement) {
            html << generateExpressionStatement(stmt)
        } else {
            html << """
                <div class="detail-row">
                    <span class="detail-label">Type:</span>
                    <span class="detail-value">${stmtType}</span>
                </div>
"""
        }

        html << """
            </div>
        </div>
"""

        return html.toString()
    }

    /**
     * Maps a statement class's simple name to a display icon. While and for loops share one icon,
     * and any other name, including unknown statement classes, gets the default square.
     */
    private String getStatementIcon(String stmtType) {
        switch(stmtType) {
            case 'ReturnStatement': return '↩️'
            case 'IfStatement': return '🔀'
            case 'WhileStatement': return '🔁'
            case 'ForStatement': return '🔁'
            case 'BlockStatement': return '📦'
            case 'ExpressionStatement': return '📝'
            default: return '▪️'
        }
    }

    /**
     * Removes every occurrence of "Statement" from the class's simple name, so "ReturnStatement"
     * gives "Return" and "IfStatement" gives "If".
     */
    private String getStatementDescription(Statement stmt) {
        return stmt.class.simpleName.replaceAll("Statement", "")
    }

    private String generateReturnStatement(ReturnStatement stmt) {
        def html = new StringBuilder()
        html << """
                <div class="detail-row">
                    <span class="detail-label">Type:</span>
                    <span class="detail-value">Return Statement</span>
                </div>
"""
        // The Expression row is left out for a return without a value.
        if (stmt.expression) {
            html << """
                <div class="detail-row">
                    <span class="detail-label">Expression:</span>
                    <span class="detail-value">${generateExpressionSummary(stmt.expression)}</span>
                </div>
"""
        }
        return html.toString()
    }

    /**
     * Writes the condition summary, then renders the then and else branches as full statement
     * nodes, each only if present and each in its own nested container. The condition row is
     * always written and shows the missing-expression placeholder when the condition is null.
     */
    private String generateIfStatement(IfStatement stmt) {
        def html = new StringBuilder()
        html << """
                <div class="detail-row">
                    <span class="detail-label">Type:</span>
                    <span class="detail-value">If Statement</span>
                </div>
                <div class="detail-row">
                    <span class="detail-label">Condition:</span>
                    <span class="detail-value">${generateExpressionSummary(stmt.condition)}</span>
                </div>
"""
        if (stmt.thenBranch) {
            html << """
                <div class="detail-row">
                    <span class="detail-label">Then:</span>
                    <span class="detail-value">
                        <div class="nested-nodes">
"""
            // Recursing here gives the branch its own node id and toggle, so a branch that is a
            // block shows its inner statements one level further in.
            html << generateStatement(stmt.thenBranch)
            html << """
                        </div>
                    </span>
                </div>
"""
        }

        if (stmt.elseBranch) {
            html << """
                <div class="detail-row">
                    <span class="detail-label">Else:</span>
                    <span class="detail-value">
                        <div class="nested-nodes">
"""
            html << generateStatement(stmt.elseBranch)
            html << """
                        </div>
                    </span>
                </div>
"""
        }

        return html.toString()
    }

    /**
     * Same layout as the if statement, with a single loop body instead of two branches.
     */
    private String generateWhileStatement(WhileStatement stmt) {
        def html = new StringBuilder()
        html << """
                <div class="detail-row">
                    <span class="detail-label">Type:</span>
                    <span class="detail-value">While Loop</span>
                </div>
                <div class="detail-row">
                    <span class="detail-label">Condition:</span>
                    <span class="detail-value">${generateExpressionSummary(stmt.condition)}</span>
                </div>
"""
        if (stmt.body) {
            html << """
                <div class="detail-row">
                    <span class="detail-label">Body:</span>
                    <span class="detail-value">
                        <div class="nested-nodes">
"""
            // The loop body is rendered as a full statement node, which recurses further if it is
            // a block.
            html << generateStatement(stmt.body)
            html << """
                        </div>
                    </span>
                </div>
"""
        }
        return html.toString()
    }

    /**
     * Writes the fixed type row only, the same text for every for loop; nothing from stmt is
     * written.
     */
    private String generateForStatement(ForStatement stmt) {
        return """
                <div class="detail-row">
                    <span class="detail-label">Type:</span>
                    <span class="detail-value">For Loop</span>
                </div>
"""
    }

    /**
     * The count row is always shown, even when it reads 0. Nested statement nodes are added only
     * when the block holds statements.
     */
    private String generateBlockStatement(BlockStatement stmt) {
        def html = new StringBuilder()
        html << """
                <div class="detail-row">
                    <span class="detail-label">Type:</span>
                    <span class="detail-value">Block</span>
                </div>
                <div class="detail-row">
                    <span class="detail-label">Statements:</span>
                    <span class="detail-value">${stmt.statements.size()}</span>
                </div>
"""
        if (stmt.statements) {
            html << """
                <div class="nested-nodes">
"""
            stmt.statements.each { innerStmt ->
                html << generateStatement(innerStmt)
            }
            html << """
                </div>
"""
        }
        return html.toString()
    }

    /**
     * Shows the summary of the wrapped expression; a null expression becomes the
     * missing-expression placeholder.
     */
    private String generateExpressionStatement(ExpressionStatement stmt) {
        return """
                <div class="detail-row">
                    <span class="detail-label">Type:</span>
                    <span class="detail-value">Expression Statement</span>
                </div>
                <div class="detail-row">
                    <span class="detail-label">Expression:</span>
                    <span class="detail-value">${generateExpressionSummary(stmt.expression)}</span>
                </div>
"""
    }

    /**
     * Produces a compact HTML summary of an expression by recursing into its sub-expressions. Each
     * result is a code element, so nested operands appear as code elements inside code elements.
     * Callers insert the returned markup directly, without further escaping.
     */
    private String generateExpressionSummary(Expression expr) {
        // A null sub-expression renders as a grey italic placeholder. Its angle brackets are
        // written as entities so they display as text.
        if (!expr) {
            return "<span style=\"color: #999; font-style: italic;\">&lt;missing expression&gt;</span>"
        }

        def exprType = expr.class.simpleName

        // For literal expressions, show the actual value
        if (expr instanceof LiteralExpression) {
            // The null check uses != null rather than Groovy truth, so literal values such as 0 or
            // false are still printed; only a real null gets the grey "null" marker.
            def value = expr.value != null ? escapeHtml(expr.value.toString()) : "<span style=\"color: #6c757d;\">null</span>"
            return "<code>${value}</code>"
        }

        // For identifier expressions, show the identifier name
        if (expr instanceof IdentifierExpression) {
            // Falls back from the identifier's text, to the expression's source text, to the class
            // name. The Elvis operator also skips empty strings at each step.
            def idText = expr.identifier?.text ?: expr.sourceText ?: exprType
            return "<code>${escapeHtml(idText)}</code>"
        }

        // For binary expressions, show the operation
        if (expr instanceof BinaryExpression) {
            // Both sides are summarised recursively, so a + 1 gives the code for "a" and for "1"
            // around a bold "+".
            def left = generateExpressionSummary(expr.left)
            def right = generateExpressionSummary(expr.right)
            return "<code>${left} <strong>${expr.operator}</strong> ${right}</code>"
        }

        // For assignment expressions
        if (expr instanceof AssignmentExpression) {
            def left = generateExpressionSummary(expr.left)
            def right = generateExpressionSummary(expr.right)
            // A missing operator is displayed as "=".
            def op = expr.operator ?: "="
            return "<code>${left} <strong>${op}</strong> ${right}</code>"
        }

        // For unary expressions
        if (expr instanceof UnaryExpression) {
            def operand = generateExpressionSummary(expr.operand)
            return "<code><strong>${expr.operator}</strong>${operand}</code>"
        }

        // For method invocations
        if (expr instanceof MethodInvocationExpression) {
            // Shows the callee summary and only the number of arguments, so foo(x, y) becomes
            // foo(2 args); a null argument list counts as 0.
            def method = expr.method ? generateExpressionSummary(expr.method) : "method"
            def argCount = expr.arguments?.size() ?: 0
            return "<code>${method}(${argCount} args)</code>"
        }

        // For member access (field/property access)
        if (expr instanceof MemberAccessExpression) {
            // A missing target falls back to "object" and a missing member name to "member". So
            // a.b shows as a.b, and a member with no target shows as object.b.
            def target = expr.target ? generateExpressionSummary(expr.target) : "object"
            def memberName = expr.memberName?.text ?: "member"
            return "<code>${target}.${escapeHtml(memberName)}</code>"
        }

        // For cast expressions
        if (expr instanceof CastExpression) {
            def target = generateExpressionSummary(expr.expression)
            // The target type comes first in parentheses, as in (int)x; a null type is shown as
            // "Type".
            def type = expr.targetType?.toString() ?: "Type"
            return "<code>(${escapeHtml(type)})${target}</code>"
        }

        // For object creation (new)
        if (expr instanceof ObjectCreationExpression) {
            // Only the created type is shown; constructor arguments are shortened to "(...)".
            def type = expr.type?.toString() ?: "Object"
            return "<code>new ${escapeHtml(type)}(...)</code>"
        }

        // For 'this' expression
        if (expr instanceof ThisExpression) {
            return "<code>this</code>"
        }

        // For array access
        if (expr instanceof ArrayAccessExpression) {
            // Array and index are both summarised recursively, e.g. arr[i + 1].
            def array = generateExpressionSummary(expr.array)
            def index = generateExpressionSummary(expr.index)
            return "<code>${array}[${index}]</code>"
        }

        // Default: show type and source text if available
        def displayText = expr.sourceText ? escapeHtml(expr.sourceText) : exprType
        // Any other expression type shows its escaped source text, or its class name when there is
        // no source text. The class name also serves as a hover tooltip.
        return "<code title=\"${exprType}\">${displayText}</code>"
    }

    /**
     * An interface is drawn as a single plain line with its name, indented by depth. There is no
     * toggle, no details and no node id.
     */
    private String generateInterface(InterfaceDeclaration iface, int depth) {
        return "<div class=\"ast-node\" style=\"margin-left: ${depth * 20}px;\"><span class=\"node-title\">Interface: ${escapeHtml(iface.name.text)}</span></div>"
    }

    /**
     * An enum is drawn the same way as an interface: one indented line with its name and no node
     * id.
     */
    private String generateEnum(EnumDeclaration enumDecl, int depth) {
        return "<div class=\"ast-node\" style=\"margin-left: ${depth * 20}px;\"><span class=\"node-title\">Enum: ${escapeHtml(enumDecl.name.text)}</span></div>"
    }

    /**
     * Shows only the start position. A null range, or one without a start, yields an empty string,
     * which callers embed directly.
     */
    private String generateSourceLocation(SourceRange range) {
        if (!range?.start) return ''
        return "<span class=\"source-location\">📍 Line ${range.start.line}:${range.start.column}</span>"
    }

    /**
     * Renders multi-line source inside pre, so whitespace and line breaks are kept. replaceAll is
     * used here, but its patterns and replacements contain no regex or replacement metacharacters,
     * so it acts as plain replacement. The ampersand again goes first, for the same reason as in
     * escapeHtml.
     */
    private String generateSourceText(String sourceText) {
        if (!sourceText) return ''

        // Escape HTML characters
        def escaped = sourceText
            .replaceAll('&', '&amp;')
            .replaceAll('<', '&lt;')
            .replaceAll('>', '&gt;')
            .replaceAll('"', '&quot;')

        return """
                <div class="detail-row">
                    <span class="detail-label">Source:</span>
                </div>
                <div class="source-code-box">
                    <pre><code>${escaped}</code></pre>
                </div>
"""
    }

    /**
     * Closes the content and container divs left open by generateFileList and htmlHeader, prints
     * the generation time from new Date(), and defines the page script. toggleUnit flips the
     * active class on "unit-N" and swaps its arrow. toggleNode flips active on a "node-N" details
     * div, which the CSS shows only while active. On load the first unit is expanded if it exists,
     * so an empty result shows no unit.
     */
    private String htmlFooter() {
        """
        </div>
    </div>

    <div class="footer">
        Generated by ANTLR Multi-Language Parser | ${new Date()}
    </div>

    <script>
        function toggleUnit(index) {
            const content = document.getElementById('unit-' + index);
            const icon = document.getElementById('toggle-' + index);

            if (content.classList.contains('active')) {
                content.classList.remove('active');
                icon.textContent = '▶';
            } else {
                content.classList.add('active');
                icon.textContent = '▼';
            }
        }

        function toggleNode(nodeId) {
            const node = document.getElementById(nodeId);

            if (node.classList.contains('active')) {
                node.classList.remove('active');
            } else {
                node.classList.add('active');
            }
        }

        // Auto-expand first unit
        window.onload = function() {
            const firstUnit = document.getElementById('unit-0');
            if (firstUnit) {
                firstUnit.classList.add('active');
                const icon = document.getElementById('toggle-0');
                if (icon) icon.textContent = '▼';
            }
        }
    </script>
</body>
</html>
"""
    }
}
