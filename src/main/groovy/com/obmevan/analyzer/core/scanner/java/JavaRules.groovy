package com.obmevan.analyzer.core.scanner.java

import com.github.javaparser.ast.CompilationUnit
import com.github.javaparser.ast.Node
import com.github.javaparser.ast.body.CallableDeclaration
import com.github.javaparser.ast.body.ConstructorDeclaration
import com.github.javaparser.ast.body.FieldDeclaration
import com.github.javaparser.ast.body.MethodDeclaration
import com.github.javaparser.ast.body.TypeDeclaration
import com.github.javaparser.ast.expr.AnnotationExpr
import com.github.javaparser.ast.expr.ArrayInitializerExpr
import com.github.javaparser.ast.expr.BinaryExpr
import com.github.javaparser.ast.expr.EnclosedExpr
import com.github.javaparser.ast.expr.Expression
import com.github.javaparser.ast.expr.FieldAccessExpr
import com.github.javaparser.ast.expr.LambdaExpr
import com.github.javaparser.ast.expr.LiteralExpr
import com.github.javaparser.ast.expr.MethodCallExpr
import com.github.javaparser.ast.expr.NameExpr
import com.github.javaparser.ast.expr.NormalAnnotationExpr
import com.github.javaparser.ast.expr.NullLiteralExpr
import com.github.javaparser.ast.expr.SingleMemberAnnotationExpr
import com.github.javaparser.ast.expr.StringLiteralExpr
import com.github.javaparser.ast.nodeTypes.NodeWithAnnotations
import com.github.javaparser.ast.stmt.DoStmt
import com.github.javaparser.ast.stmt.ForEachStmt
import com.github.javaparser.ast.stmt.ForStmt
import com.github.javaparser.ast.stmt.WhileStmt
import com.github.javaparser.ast.type.ClassOrInterfaceType
import com.github.javaparser.resolution.declarations.ResolvedMethodDeclaration
import com.github.javaparser.resolution.declarations.ResolvedReferenceTypeDeclaration
import com.github.javaparser.resolution.types.ResolvedType
import com.github.javaparser.symbolsolver.javaparsermodel.declarations.JavaParserFieldDeclaration

/**
 * Shared helpers for the JavaParser-based rules.
 */
class JavaRules {

    private static final List<String> TEST_DIRS = ['src/test/', 'src/it/', 'src/testFixtures/',
                                                   'src/integrationTest/', 'src/intTest/']
    private static final Set<String> TEST_ANNOTATIONS = ['Test', 'ParameterizedTest', 'RepeatedTest',
                                                         'TestFactory', 'TestTemplate', 'Property'] as Set

    static boolean isTestPath(String relativePath) {
        String p = '/' + relativePath.replace('\\', '/')
        return TEST_DIRS.any { p.contains('/' + it) }
    }

    static int line(Node node) {
        return node?.range?.map { it.begin.line }?.orElse(1) ?: 1
    }

    /** Report on the node's line, honouring NOSONAR and @SuppressWarnings, with de-dup. */
    static void report(List out, Map file, Node node,
                       String message, String... ruleKeys) {
        int ln = line(node)
        List lines = file.sourceLines
        if (ln <= lines.size() && lines[ln - 1].contains('NOSONAR')) return
        if (isSuppressed(node, ruleKeys)) return
        addOnce(out, [path: file.filePath, line: ln, desc: message])
    }

    /** Line-based report (config-file rules) with NOSONAR suppression + de-dup. */
    static void reportLine(List out, Map file, int line, String message) {
        List lines = file.sourceLines
        if (line >= 1 && line <= lines.size() && lines[line - 1].contains('NOSONAR')) return
        addOnce(out, [path: file.filePath, line: line, desc: message])
    }

    private static void addOnce(List out, Map issue) {
        if (!out.contains(issue)) out.add(issue)
    }

    // ---- config side-map helpers ----

    static String springKey(String key) { return SpringConfigParser.normalize(key) }

    /** All entries equal to, or indexed under, the key. */
    static List<Map> entries(Map resource, String key) {
        String k = springKey(key)
        return resource.entries.findAll {
            it.normalizedKey == k || (it.normalizedKey.startsWith(k + '[') && it.normalizedKey.indexOf(']') == it.normalizedKey.length() - 1)
        }
    }

    private static final Set<String> DEV_PROFILES = ['dev', 'develop', 'development', 'local', 'test',
                                                     'tests', 'testing', 'it', 'ci', 'h2', 'docker-local',
                                                     'default-local'] as Set

    /** True only when EVERY profile in the expression is a known dev/local/test profile. */
    static boolean isDevProfile(String profile) {
        if (!profile) return false
        return profile.split('[,&|!() ]+').findAll { it }.every {
            DEV_PROFILES.contains(it.toLowerCase()) || it.toLowerCase().startsWith('local') ||
                    it.toLowerCase().startsWith('dev') || it.toLowerCase().startsWith('test')
        }
    }

    static boolean isExternalizedValue(String value) {
        if (value == null) return true
        String v = value.trim()
        if (v.isEmpty() || v.contains('${') || v.startsWith('{cipher}') || (v ==~ '(?s)ENC\\(.*\\)')) return true
        if (v.startsWith('vault:') || v.startsWith('secret:') || v.startsWith('aws-secretsmanager:') ||
                v.startsWith('sm://') || v.startsWith('configtree:') || v.startsWith('file:')) return true
        if (v.startsWith('optional:')) return true
        return false
    }

    // ---- suppression ----

    static boolean isSuppressed(Node node, String... ruleKeys) {
        Set keys = (['all'] + (ruleKeys as List)) as Set
        Node n = node
        while (n != null) {
            if (n instanceof NodeWithAnnotations) {
                def ann = n.getAnnotationByName('SuppressWarnings')
                if (ann.isPresent() && annotationStrings(ann.get()).any { keys.contains(it) }) return true
            }
            n = n.parentNode.orElse(null)
        }
        return false
    }

    static List<String> annotationStrings(AnnotationExpr ann) {
        Expression v = null
        if (ann instanceof SingleMemberAnnotationExpr) {
            v = ann.memberValue
        } else if (ann instanceof NormalAnnotationExpr) {
            v = ann.pairs
                    .find { it.nameAsString == 'value' }?.value
        }
        if (v instanceof StringLiteralExpr)
            return [v.value]
        if (v instanceof ArrayInitializerExpr)
            return v.values
                    .findAll { it instanceof StringLiteralExpr }
                    .collect { it.value }
        return []
    }

    // ---- generic predicates ----

    static List<MethodDeclaration> methods(TypeDeclaration<?> type) { return type.methods }

    static List<FieldDeclaration> fields(TypeDeclaration<?> type) { return type.fields }

    static List<ConstructorDeclaration> constructors(TypeDeclaration<?> type) { return type.constructors }

    static boolean hasAnnotation(NodeWithAnnotations<?> node,
                                 String... names) {
        return node.annotations.any { a ->
            String s = a.nameAsString
            names.any { it == s || it.endsWith('.' + s) || s.endsWith('.' + it) }
        }
    }

    static boolean isTestMethod(MethodDeclaration m) {
        return m.annotations.any { TEST_ANNOTATIONS.contains(it.name.identifier) }
    }

    // ---- symbol-solver hooks (each call guarded against resolution failures) ----

    static ResolvedType typeOf(Expression e) {
        try { return e.calculateResolvedType() } catch (Throwable ignored) { return null }
    }

    static String typeName(Expression e) {
        return typeNameOf(typeOf(e))
    }

    static String typeNameOf(ResolvedType t) {
        try {
            if (t == null) return null
            if (t.isPrimitive()) return t.asPrimitive().describe()
            if (t.isReferenceType()) return t.asReferenceType().qualifiedName
            if (t.isArray()) return t.describe()
            return null
        } catch (Throwable ignored) { return null }
    }

    /** true/false when resolvable, null when unknown — never guess. */
    static Boolean subtypeOf(Expression e, String fqn) {
        return subtypeOf(typeOf(e), fqn)
    }

    static Boolean subtypeOf(ResolvedType t, String fqn) {
        try {
            if (t == null) return null
            if (!t.isReferenceType()) return (t.isPrimitive() || t.isArray()) ? Boolean.FALSE : null
            def ref = t.asReferenceType()
            if (ref.qualifiedName == fqn) return Boolean.TRUE
            return ref.allAncestors.any { it.qualifiedName == fqn } ? Boolean.TRUE : Boolean.FALSE
        } catch (Throwable ignored) { return null }
    }

    static boolean isSubtypeOf(Expression e, String fqn) {
        return subtypeOf(e, fqn) == Boolean.TRUE
    }

    static ResolvedMethodDeclaration resolveMethod(MethodCallExpr call) {
        try { return call.resolve() } catch (Throwable ignored) { return null }
    }

    /** Receiver type is, or method is declared on, the given FQN. */
    static boolean isCallTo(MethodCallExpr call, String ownerFqn, String... names) {
        if (names && !names.contains(call.nameAsString)) return false
        if (call.scope.isPresent() && isSubtypeOf(call.scope.get(), ownerFqn)) return true
        ResolvedMethodDeclaration m = resolveMethod(call)
        if (m == null) return false
        try {
            def owner = m.declaringType()
            return owner.qualifiedName == ownerFqn ||
                    owner.allAncestors.any { it.qualifiedName == ownerFqn }
        } catch (Throwable ignored) { return false }
    }

    static Set<ResolvedMethodDeclaration> declaredMethods(ResolvedReferenceTypeDeclaration type) {
        try { return type.getDeclaredMethods() } catch (Throwable ignored) { return [] as Set }
    }

    static ResolvedReferenceTypeDeclaration resolveType(ClassOrInterfaceType type) {
        try {
            def t = type.resolve()
            return t.isReferenceType() ? t.asReferenceType().typeDeclaration.orElse(null) : null
        } catch (Throwable ignored) { return null }
    }

    /** Compile-time constant: literal, or a final static field whose initializer is.
     *  Recursive so arithmetic of constants is also recognized. */
    static boolean isConstant(Expression e) {
        return constantAt(e, 0)
    }

    private static boolean constantAt(Expression e, int depth) {
        if (e == null || depth > 8) return false
        if (e instanceof LiteralExpr &&
                !(e instanceof NullLiteralExpr)) return true
        if (e instanceof EnclosedExpr)
            return constantAt(e.inner, depth + 1)
        if (e instanceof BinaryExpr)
            return constantAt(e.left, depth + 1) &&
                    constantAt(e.right, depth + 1)
        if (e instanceof NameExpr || e instanceof FieldAccessExpr) {
            try {
                def v = e.resolve()
                if (!v.isField()) return false
                def f = v.asField()
                if (!(f.isStatic() && f instanceof JavaParserFieldDeclaration)) return false
                def fd = f.wrappedNode
                if (!fd.isFinal()) return false
                def init = f.variableDeclarator.initializer.orElse(null)
                return constantAt(init, depth + 1)
            } catch (Throwable ignored) { return false }
        }
        return false
    }

    static boolean isInLoop(Node node) {
        Node n = node.parentNode.orElse(null)
        while (n != null && !(n instanceof CallableDeclaration) &&
                !(n instanceof LambdaExpr) &&
                !(n instanceof TypeDeclaration)) {
            if (n instanceof ForStmt || n instanceof ForEachStmt ||
                    n instanceof WhileStmt || n instanceof DoStmt) return true
            n = n.parentNode.orElse(null)
        }
        return false
    }

    static boolean imports(CompilationUnit cu, String fqn) {
        String pkg = fqn.contains('.') ? fqn.substring(0, fqn.lastIndexOf('.')) : ''
        return cu.imports.any { i ->
            (!i.asterisk && i.nameAsString == fqn) ||
                    (i.asterisk && !i.static && i.nameAsString == pkg)
        }
    }

    /** Generated code is exempt. */
    static boolean isGenerated(CompilationUnit cu, String src) {
        String head = src.length() > 2000 ? src.substring(0, 2000) : src
        if (head =~ '(?i)(@generated|generated by|auto-generated|autogenerated|do not edit)') return true
        if (src.contains('class GeneratedCriteria')) return true
        return cu.types.any { t -> t.annotations.any { it.name.identifier == 'Generated' } }
    }
}
