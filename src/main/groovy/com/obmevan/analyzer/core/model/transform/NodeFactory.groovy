/*
 * Builds AST nodes while a parse tree is transformed, and attaches source positions and text taken
 * from ANTLR parser contexts. Declaration creators wrap the given name in an Identifier. Statement
 * and expression creators assign the children and call setParentOnChild, so the new node becomes
 * each child's parent. The source helpers read the TransformContext's filePath. extractSourceText
 * also needs a token stream supplied through setTokenStream after construction, and returns null
 * until then. setSourceInfo combines range and text extraction onto one node.
 */
package com.obmevan.analyzer.core.model.transform

import com.obmevan.analyzer.core.model.ast.AstNodeBase
import com.obmevan.analyzer.core.model.ast.CompilationUnit
import com.obmevan.analyzer.core.model.ast.common.Identifier
import com.obmevan.analyzer.core.model.ast.common.QualifiedName
import com.obmevan.analyzer.core.model.ast.common.SourceLocation
import com.obmevan.analyzer.core.model.ast.common.SourceRange
import com.obmevan.analyzer.core.model.ast.declarations.ClassDeclaration
import com.obmevan.analyzer.core.model.ast.declarations.EnumDeclaration
import com.obmevan.analyzer.core.model.ast.declarations.FieldDeclaration
import com.obmevan.analyzer.core.model.ast.declarations.InterfaceDeclaration
import com.obmevan.analyzer.core.model.ast.declarations.MethodDeclaration
import com.obmevan.analyzer.core.model.ast.declarations.NamespaceDeclaration
import com.obmevan.analyzer.core.model.ast.declarations.ParameterDeclaration
import com.obmevan.analyzer.core.model.ast.declarations.PropertyDeclaration
import com.obmevan.analyzer.core.model.ast.declarations.StructDeclaration
import com.obmevan.analyzer.core.model.ast.declarations.VariableDeclaration
import com.obmevan.analyzer.core.model.ast.expressions.BinaryExpression
import com.obmevan.analyzer.core.model.ast.expressions.Expression
import com.obmevan.analyzer.core.model.ast.expressions.IdentifierExpression
import com.obmevan.analyzer.core.model.ast.expressions.LiteralExpression
import com.obmevan.analyzer.core.model.ast.statements.BlockStatement
import com.obmevan.analyzer.core.model.ast.statements.ExpressionStatement
import com.obmevan.analyzer.core.model.ast.statements.IfStatement
import com.obmevan.analyzer.core.model.ast.statements.ReturnStatement
import com.obmevan.analyzer.core.model.ast.statements.Statement
import com.obmevan.analyzer.core.model.ast.types.ArrayType
import com.obmevan.analyzer.core.model.ast.types.NamedType
import com.obmevan.analyzer.core.model.ast.types.PrimitiveType
import com.obmevan.analyzer.core.model.ast.types.TypeReference

import org.antlr.v4.runtime.BufferedTokenStream
import org.antlr.v4.runtime.ParserRuleContext
import org.antlr.v4.runtime.Token

/**
 * Factory for creating AST nodes with source information
 * Provides convenient methods for creating properly initialized nodes
 */
class NodeFactory {
    /**
     * Shared with the transformation; its filePath is stamped on compilation units and on every
     * extracted source range.
     */
    TransformContext context
    /**
     * Remains null until setTokenStream is called, and extractSourceText returns null while it is
     * unset.
     */
    BufferedTokenStream tokens
    
    NodeFactory(TransformContext context) {
        this.context = context
    }
    
    /**
     * Can be called again with another stream; later text extraction reads whichever stream was
     * set last.
     */
    void setTokenStream(BufferedTokenStream tokens) {
        this.tokens = tokens
    }
    
    // ============== Compilation Unit ==============
    
    CompilationUnit createCompilationUnit() {
        def unit = new CompilationUnit()
        // The path is copied from the context when the unit is created.
        unit.filePath = context.filePath
        return unit
    }
    
    // ============== Declarations ==============
    
    ClassDeclaration createClassDeclaration(String name) {
        // Declaration creators set only the name; source range, text and children are left for the
        // caller, for example via setSourceInfo.
        def decl = new ClassDeclaration()
        decl.name = new Identifier(name)
        return decl
    }
    
    InterfaceDeclaration createInterfaceDeclaration(String name) {
        def decl = new InterfaceDeclaration()
        decl.name = new Identifier(name)
        return decl
    }
    
    StructDeclaration createStructDeclaration(String name) {
        def decl = new StructDeclaration()
        decl.name = new Identifier(name)
        return decl
    }
    
    EnumDeclaration createEnumDeclaration(String name) {
        def decl = new EnumDeclaration()
        decl.name = new Identifier(name)
        return decl
    }
    
    MethodDeclaration createMethodDeclaration(String name) {
        def decl = new MethodDeclaration()
        decl.name = new Identifier(name)
        return decl
    }
    
    FieldDeclaration createFieldDeclaration(String name) {
        def decl = new FieldDeclaration()
        decl.name = new Identifier(name)
        return decl
    }
    
    PropertyDeclaration createPropertyDeclaration(String name) {
        def decl = new PropertyDeclaration()
        decl.name = new Identifier(name)
        return decl
    }
    
    ParameterDeclaration createParameterDeclaration(String name) {
        def decl = new ParameterDeclaration()
        decl.name = new Identifier(name)
        return decl
    }
    
    VariableDeclaration createVariableDeclaration(String name) {
        def decl = new VariableDeclaration()
        decl.name = new Identifier(name)
        return decl
    }
    
    NamespaceDeclaration createNamespaceDeclaration(String name) {
        def decl = new NamespaceDeclaration()
        decl.name = new Identifier(name)
        // Only namespaces also store the name as parsed by QualifiedName.parse, alongside the
        // raw-string Identifier.
        decl.qualifiedName = QualifiedName.parse(name)
        return decl
    }
    
    // ============== Statements ==============
    
    BlockStatement createBlockStatement() {
        return new BlockStatement()
    }
    
    ExpressionStatement createExpressionStatement(Expression expression) {
        def stmt = new ExpressionStatement()
        stmt.expression = expression
        // The expression is linked without a null check, unlike createReturnStatement.
        stmt.setParentOnChild(expression)
        return stmt
    }
    
    ReturnStatement createReturnStatement(Expression expression = null) {
        def stmt = new ReturnStatement()
        stmt.expression = expression
        // A null expression, meaning a bare return, skips the parent link.
        if (expression) {
            stmt.setParentOnChild(expression)
        }
        return stmt
    }
    
    IfStatement createIfStatement(Expression condition, Statement thenBranch, Statement elseBranch = null) {
        def stmt = new IfStatement()
        stmt.condition = condition
        stmt.thenBranch = thenBranch
        stmt.elseBranch = elseBranch
        // The condition and then-branch are linked unconditionally; only the optional else branch
        // is guarded against null.
        stmt.setParentOnChild(condition)
        stmt.setParentOnChild(thenBranch)
        if (elseBranch) {
            stmt.setParentOnChild(elseBranch)
        }
        return stmt
    }
    
    // ============== Expressions ==============
    
    LiteralExpression createLiteral(Object value, LiteralExpression.LiteralType type) {
        return new LiteralExpression(value, type)
    }
    
    IdentifierExpression createIdentifier(String name) {
        return new IdentifierExpression(name)
    }
    
    BinaryExpression createBinaryExpression(Expression left, BinaryExpression.BinaryOperator operator, Expression right) {
        def expr = new BinaryExpression()
        expr.left = left
        expr.operator = operator
        expr.right = right
        // Both operands get this expression as parent; the operator is stored as given.
        expr.setParentOnChild(left)
        expr.setParentOnChild(right)
        return expr
    }
    
    // ============== Type References ==============
    
    PrimitiveType createPrimitiveType(String name) {
        return new PrimitiveType(name)
    }
    
    NamedType createNamedType(String name) {
        return new NamedType(name)
    }
    
    /**
     * With the default, createArrayType(t) passes dimensions 1, while createArrayType(t, 2) passes
     * 2 for a two-dimensional array.
     */
    ArrayType createArrayType(TypeReference elementType, int dimensions = 1) {
        return new ArrayType(elementType, dimensions)
    }
    
    // ============== Source Information ==============
    
    /**
     * Extract source range from parser context
     */
    SourceRange extractSourceRange(ParserRuleContext ctx) {
        // Under Groovy truth, a null context yields a null range rather than an exception.
        if (!ctx) return null
        
        def startToken = ctx.start
        // A context can have a null stop token; falling back to the start token gives a range that
        // covers just that token.
        def stopToken = ctx.stop ?: startToken
        
        def start = new SourceLocation(
            startToken.line, 
            startToken.charPositionInLine, 
            startToken.startIndex
        )
        
        // The end is exclusive: a stop token "foo" at column 4 gives end column 7, and its stop
        // index plus one gives the exclusive character offset.
        def end = new SourceLocation(
            stopToken.line, 
            stopToken.charPositionInLine + stopToken.text.length(), 
            stopToken.stopIndex + 1
        )
        
        // The range is tagged with the context's file path, so nodes from different files stay
        // distinguishable.
        return new SourceRange(start, end, context.filePath)
    }
    
    /**
     * Extract source location from parser token
     */
    SourceLocation extractLocation(Token token) {
        if (!token) return null
        
        // Only a single point at the token start; unlike extractSourceRange it carries no end and
        // no file path.
        return new SourceLocation(
            token.line, 
            token.charPositionInLine, 
            token.startIndex
        )
    }
    
    /**
     * Extract original source text for a context
     */
    String extractSourceText(ParserRuleContext ctx) {
        // Returns null without a context, or before setTokenStream has supplied the stream.
        if (!ctx || !tokens) return null
        
        try {
            def startIndex = ctx.start.tokenIndex
            // There is no start-token fallback here; if stop is null, the exception is caught
            // below and null is returned.
            def stopIndex = ctx.stop.tokenIndex
            
            // A negative start index, or a stop before the start, yields null instead of text.
            if (startIndex >= 0 && stopIndex >= startIndex) {
                // The text spans from the start token to the stop token inclusive, including any
                // hidden-channel tokens such as whitespace between them.
                return tokens.getText(ctx.start, ctx.stop)
            }
        } catch (Exception e) {
            // Ignore errors in text extraction
        }
        
        return null
    }
    
    /**
     * Set source information on a node from parser context
     */
    void setSourceInfo(AstNodeBase node, ParserRuleContext ctx) {
        // Both fields are overwritten, possibly with null when extraction yields nothing.
        if (node && ctx) {
            node.sourceRange = extractSourceRange(ctx)
            node.sourceText = extractSourceText(ctx)
        }
    }
}
