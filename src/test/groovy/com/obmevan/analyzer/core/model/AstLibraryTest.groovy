package com.obmevan.analyzer.core.model

import com.obmevan.analyzer.core.error.ErrorCollector
import com.obmevan.analyzer.core.error.ParseError
import com.obmevan.analyzer.core.model.api.LanguageParser
import com.obmevan.analyzer.core.model.api.ParserFactory
import com.obmevan.analyzer.core.model.api.ProjectParser
import com.obmevan.analyzer.core.model.ast.AstNode
import com.obmevan.analyzer.core.model.ast.AstVisitor
import com.obmevan.analyzer.core.model.ast.CompilationUnit
import com.obmevan.analyzer.core.model.ast.common.SourceLocation
import com.obmevan.analyzer.core.model.ast.common.SourceRange
import com.obmevan.analyzer.core.model.ast.expressions.BinaryExpression
import com.obmevan.analyzer.core.model.ast.expressions.LiteralExpression
import com.obmevan.analyzer.core.model.ast.modifiers.Modifier
import com.obmevan.analyzer.core.model.serialization.AstSerializer
import com.obmevan.analyzer.core.model.serialization.HtmlSerializer
import com.obmevan.analyzer.core.model.transform.NodeFactory
import com.obmevan.analyzer.core.model.transform.TransformContext
import groovy.json.JsonSlurper
import io.github.apexdevtools.apexparser.ApexLexer
import io.github.apexdevtools.apexparser.ApexParser
import org.antlr.v4.runtime.CharStreams
import org.antlr.v4.runtime.CommonTokenStream
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertFalse
import static org.junit.jupiter.api.Assertions.assertNull
import static org.junit.jupiter.api.Assertions.assertSame
import static org.junit.jupiter.api.Assertions.assertThrows
import static org.junit.jupiter.api.Assertions.assertTrue

class AstLibraryTest {

    /**
     * A caller's parser for a toy language: "namespace N", "class C", "method m returns A + B";
     * "# text" gives a warning and any other line an error.
     */
    static class ToyParser implements LanguageParser {
        String languageName = 'Toy'
        List<String> supportedExtensions = ['toy']

        CompilationUnit parse(File sourceFile) {
            parse(sourceFile.text, sourceFile.absolutePath)
        }

        CompilationUnit parse(String sourceCode, String fileName) {
            def context = new TransformContext(fileName)
            def factory = new NodeFactory(context)
            def unit = factory.createCompilationUnit()
            def namespace = null
            def cls = null
            sourceCode.readLines().eachWithIndex { String line, int i ->
                def at = new SourceLocation(i + 1, 0, 0)
                def range = new SourceRange(at, at, fileName)
                def words = line.trim().split(/\s+/)
                if (words[0] == 'namespace') {
                    namespace = factory.createNamespaceDeclaration(words[1])
                    unit.declarations.add(namespace)
                } else if (words[0] == 'class') {
                    cls = factory.createClassDeclaration(words[1])
                    cls.modifiers.add(Modifier.PUBLIC)
                    cls.sourceRange = range
                    (namespace ? namespace.declarations : unit.declarations).add(cls)
                } else if (words[0] == 'method' && cls) {
                    def method = factory.createMethodDeclaration(words[1])
                    method.returnType = factory.createPrimitiveType('int')
                    method.body = factory.createBlockStatement()
                    def sum = factory.createBinaryExpression(factory.createLiteral(words[3] as int, LiteralExpression.LiteralType.INTEGER),
                        BinaryExpression.BinaryOperator.ADD, factory.createIdentifier(words[5]))
                    method.body.statements.add(factory.createReturnStatement(sum))
                    cls.members.add(method)
                } else if (words[0] == '#') {
                    context.errorCollector.addWarning("Comment: ${line}", range)
                } else if (line.trim()) {
                    context.errorCollector.addError("Unexpected <${line.trim()}>", range, 'TOY001')
                }
            }
            unit.errors.addAll(context.errorCollector.errors)
            return unit
        }
    }

    private static final String SOURCE = '''namespace Shop.Orders
class Order
method total returns 1 + tax
# reviewed
'''

    @TempDir
    File dir

    @Test
    void projectParserAndFactoryParseWithTheCallersParser() {
        new File(dir, 'a.toy').text = SOURCE
        new File(dir, 'sub').mkdirs()
        new File(dir, 'sub/b.toy').text = 'class Broken\nwhat is this\n'
        new File(dir, 'notes.txt').text = 'ignored'
        ParserFactory.instance.registerParser(new ToyParser())

        def result = new ProjectParser(ParserFactory.instance.getParserByExtension('TOY')).parseDirectory(dir)

        assertEquals(2, result.fileCount)
        assertEquals(2, result.totalDeclarations)
        assertEquals(1, result.totalErrors)
        assertEquals(1, result.totalWarnings)
        assertFalse(result.isSuccessful())
        def broken = result.filesWithErrors[0]
        assertTrue(broken.filePath.endsWith('b.toy'))
        assertEquals(['TOY001', 2], [broken.errors[0].errorCode, broken.errors[0].location.start.line])
        assertEquals('Shop.Orders', ParserFactory.instance.parse(new File(dir, 'a.toy')).declarations[0].qualifiedName.fullName)
        assertThrows(IllegalArgumentException) { ParserFactory.instance.parse(new File(dir, 'notes.txt')) }
        assertThrows(FileNotFoundException) { new ProjectParser(new ToyParser()).parseDirectory(new File(dir, 'missing')) }
    }

    @Test
    void errorCollectorTakesAntlrSyntaxErrors() {
        def collector = new ErrorCollector('Bad.cls')
        def lexer = new ApexLexer(CharStreams.fromString('public class Bad { void m( }'))
        def parser = new ApexParser(new CommonTokenStream(lexer))
        lexer.removeErrorListeners()
        parser.removeErrorListeners()
        parser.addErrorListener(collector)

        parser.compilationUnit()

        assertTrue(collector.hasErrors())
        assertEquals('SYNTAX_ERROR', collector.errors[0].errorCode)
        assertEquals('Bad.cls', collector.errors[0].location.filePath)
    }

    @Test
    void nodeFactoryBuildsLinkedNodesWithSourceInfo() {
        def context = new TransformContext('A.cls')
        def factory = new NodeFactory(context)
        def condition = factory.createBinaryExpression(factory.createIdentifier('a'), BinaryExpression.BinaryOperator.LESS_THAN,
            factory.createLiteral(10, LiteralExpression.LiteralType.INTEGER))
        def thenBranch = factory.createReturnStatement(factory.createIdentifier('a'))
        def ifStatement = factory.createIfStatement(condition, thenBranch)

        assertSame(ifStatement, condition.parent)
        assertSame(ifStatement, thenBranch.parent)
        assertSame(condition, condition.left.parent)
        assertEquals('a < 10', condition.toString())
        def visited = []
        ifStatement.accept({ AstNode node -> visited << node.class.simpleName } as AstVisitor)
        assertEquals(['IfStatement', 'BinaryExpression', 'IdentifierExpression', 'LiteralExpression', 'ReturnStatement',
                      'IdentifierExpression'], visited)

        def tokens = new CommonTokenStream(new ApexLexer(CharStreams.fromString('class A {\n  Integer x;\n}')))
        def tree = new ApexParser(tokens).compilationUnit()
        factory.tokenStream = tokens
        def cls = factory.createClassDeclaration('A')
        factory.setSourceInfo(cls, tree.typeDeclaration())
        assertEquals([1, 0, 3, 1, 'A.cls'], [cls.sourceRange.start.line, cls.sourceRange.start.column,
                                             cls.sourceRange.end.line, cls.sourceRange.end.column, cls.sourceRange.filePath])
        assertEquals('class A {\n  Integer x;\n}', cls.sourceText)
        assertEquals('int[][]', factory.createArrayType(factory.createPrimitiveType('int'), 2).toString())
    }

    @Test
    void transformContextScopesShadowOuterSymbols() {
        def context = new TransformContext('A.cls')
        context.addSymbol('lost', 1)
        context.pushScope()
        context.addSymbol('x', 'outer')
        context.pushScope()
        context.addSymbol('x', 'inner')

        assertEquals('inner', context.lookupSymbol('x'))
        context.popScope()
        assertEquals('outer', context.lookupSymbol('x'))
        assertNull(context.lookupSymbol('lost'))
        context.errorCollector.addError('bad', null)
        assertEquals(1, context.errorCount)
    }

    @Test
    void astSerializerWritesTheTreeAsJson() {
        def unit = new ToyParser().parse(SOURCE, 'a.toy')

        def json = new JsonSlurper().parseText(new AstSerializer().serialize(unit))

        assertEquals('CompilationUnit', json.nodeType)
        def namespace = json.declarations[0]
        assertEquals(['NamespaceDeclaration', 'Shop.Orders'], [namespace.nodeType, namespace.qualifiedName])
        def cls = namespace.declarations[0]
        assertEquals(['Order', ['public'], 2], [cls.name, cls.modifiers, cls.sourceRange.start.line])
        def returned = cls.members[0].body.statements[0].expression
        assertEquals(['BinaryExpression', '+', 1, 'tax'], [returned.nodeType, returned.operator, returned.left.value, returned.right.identifier])
        assertEquals('WARNING', json.errors[0].severity)
        assertFalse(new AstSerializer().serializeCompact(unit).contains('\n'))
    }

    @Test
    void htmlSerializerRendersTheParseResult() {
        def result = new ParseResult(fileCount: 1)
        result.compilationUnits << new ToyParser().parse(SOURCE + 'oops\n', '/src/a.toy')

        def html = new HtmlSerializer().generateHtml(result)

        assertTrue(html.startsWith('<!DOCTYPE html>'))
        assertTrue(html.contains('Shop.Orders'))
        assertTrue(html.contains('Order'))
        assertTrue(html.contains('total'))
        assertTrue(html.contains('<code><code>1</code> <strong>+</strong> <code>tax</code></code>'))
        assertTrue(html.contains('a.toy'))
        assertTrue(html.contains('✗ 1 errors'))
    }
}
