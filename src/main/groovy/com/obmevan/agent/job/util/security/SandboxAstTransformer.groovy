package com.obmevan.agent.job.util.security

import org.codehaus.groovy.ast.ASTNode
import org.codehaus.groovy.ast.ClassCodeExpressionTransformer
import org.codehaus.groovy.ast.ClassHelper
import org.codehaus.groovy.ast.ClassNode
import org.codehaus.groovy.ast.expr.ArgumentListExpression
import org.codehaus.groovy.ast.expr.BinaryExpression
import org.codehaus.groovy.ast.expr.CastExpression
import org.codehaus.groovy.ast.expr.ClassExpression
import org.codehaus.groovy.ast.expr.ClosureExpression
import org.codehaus.groovy.ast.expr.ConstantExpression
import org.codehaus.groovy.ast.expr.ConstructorCallExpression
import org.codehaus.groovy.ast.expr.DeclarationExpression
import org.codehaus.groovy.ast.expr.Expression
import org.codehaus.groovy.ast.expr.MethodCallExpression
import org.codehaus.groovy.ast.expr.MethodPointerExpression
import org.codehaus.groovy.ast.expr.PostfixExpression
import org.codehaus.groovy.ast.expr.PrefixExpression
import org.codehaus.groovy.ast.expr.PropertyExpression
import org.codehaus.groovy.ast.expr.StaticMethodCallExpression
import org.codehaus.groovy.ast.expr.TupleExpression
import org.codehaus.groovy.control.SourceUnit
import org.codehaus.groovy.syntax.Types

/**
 * AST rewriter that enforces the {@link SandboxGuard} policy on rule scripts.
 *
 * <p>Denied methods, properties, types and {@code System} members are rejected at compile time
 * with a {@link SandboxSecurityException}. File-related constructions, method calls, property
 * reads/writes, {@code <<} operations and members whose name is computed are rewritten into static calls
 * on {@link SandboxGuard}, which performs the checks at runtime.
 */
class SandboxAstTransformer extends ClassCodeExpressionTransformer {

    private static final ClassNode GUARD = ClassHelper.make(SandboxGuard)

    private final SourceUnit sourceUnit

    SandboxAstTransformer(SourceUnit sourceUnit) {
        this.sourceUnit = sourceUnit
    }

    @Override
    protected SourceUnit getSourceUnit() {
        return sourceUnit
    }

    @Override
    Expression transform(Expression exp) {
        if (exp == null) return null

        // Closure bodies are visited in place so their expressions are checked too.
        if (exp instanceof ClosureExpression) {
            ClosureExpression ce = exp
            if (ce.code != null) {
                ce.code.visit(this)
            }
            return ce
        }
        if (exp instanceof ConstructorCallExpression) {
            return transformConstructor(exp)
        }
        if (exp instanceof MethodCallExpression) {
            return transformMethodCall(exp)
        }
        if (exp instanceof StaticMethodCallExpression) {
            return transformStaticCall(exp)
        }
        if (exp instanceof DeclarationExpression) {
            // Just walk the children.
            return super.transform(exp)
        }
        if (exp instanceof BinaryExpression) {
            return transformBinary(exp)
        }
        if (exp instanceof PropertyExpression) {
            return transformProperty(exp)
        }
        if ((exp instanceof PostfixExpression || exp instanceof PrefixExpression) && isComputedProperty(exp.expression)) {
            exp.expression = checkedNameProperty(exp.expression)
            return exp
        }
        if (exp instanceof MethodPointerExpression) {
            MethodPointerExpression mp = exp
            String n = constantString(mp.methodName)
            boolean system = isClassRef(mp.expression) && mp.expression.type.nameWithoutPackage == 'System'
            if (n != null && (SandboxGuard.DENIED_METHODS.contains(n) || (system && SandboxGuard.DENIED_SYSTEM_MEMBERS.contains(n)))) {
                deny("method reference '&${n}'", exp)
            }
            if (n == null) {
                // A computed name is only known at runtime, so the guard checks it and builds the reference.
                return guardCall('checkedMethodPointer',
                        new ArgumentListExpression(transform(mp.expression), transform(mp.methodName)))
            }
            return super.transform(exp)
        }
        if (exp instanceof CastExpression) {
            checkType(exp.type, exp)
            return super.transform(exp)
        }
        if (exp instanceof ClassExpression) {
            checkType(exp.type, exp)
            return super.transform(exp)
        }
        return super.transform(exp)
    }

    private Expression transformConstructor(ConstructorCallExpression cce) {
        if (cce.isSpecialCall()) {
            return super.transform(cce)
        }
        ClassNode type = cce.type
        String simple = type?.nameWithoutPackage

        if (simple != null && SandboxGuard.DENIED_TYPES.contains(simple)) {
            deny("construction of ${simple}", cce)
        }

        if (cce.isUsingAnonymousInnerClass()) {
            // Anonymous inner classes are not rebuilt; just walk the args.
            return super.transform(cce)
        }

        Expression args = transform(cce.arguments)

        if (simple == 'File') {
            return guardCall('checkedFile', flatten([], args))
        }
        if (simple != null && SandboxGuard.FILE_TYPES.contains(simple)) {
            return guardCall('checkedFileStream', flatten([constant(simple)], args))
        }

        ConstructorCallExpression rebuilt = new ConstructorCallExpression(type, args)
        rebuilt.setSourcePosition(cce)
        return rebuilt
    }

    private Expression transformMethodCall(MethodCallExpression mce) {
        if (!(mce.method instanceof ConstantExpression)) {
            // Dynamic dispatch (variable method name): route through the runtime dispatcher.
            Expression dynObj = transform(mce.objectExpression)
            Expression dynName = transform(mce.method)
            Expression dynArgs = transform(mce.arguments)
            return receiverCall(mce, 'checkedDynamicCall', dynObj, [dynName], dynArgs)
        }

        String name = mce.methodAsString

        if (isClassRef(mce.objectExpression)) {
            String owner = mce.objectExpression.type.nameWithoutPackage
            if (owner == 'System' && SandboxGuard.DENIED_SYSTEM_MEMBERS.contains(name)) {
                deny("System.${name}()", mce)
            }
        }

        if (SandboxGuard.DENIED_METHODS.contains(name)) {
            deny("call to '${name}()'", mce)
        }

        Expression obj = transform(mce.objectExpression)
        Expression args = transform(mce.arguments)

        if (isClassRef(mce.objectExpression) &&
                mce.objectExpression.type.nameWithoutPackage == 'FileUtils') {
            return guardCall('checkedFileUtils', flatten([constant(name)], args))
        }

        if (SandboxGuard.FILE_READ_METHODS.contains(name) || SandboxGuard.FILE_WRITE_METHODS.contains(name)) {
            return receiverCall(mce, 'checkedFileMethod', obj, [constant(name)], args)
        }

        mce.objectExpression = obj
        mce.method = transform(mce.method)
        mce.arguments = args
        return mce
    }

    private Expression transformStaticCall(StaticMethodCallExpression sce) {
        String name = sce.method
        String owner = sce.ownerType?.nameWithoutPackage

        if (owner == 'System' && SandboxGuard.DENIED_SYSTEM_MEMBERS.contains(name)) {
            deny("System.${name}()", sce)
        }
        if (SandboxGuard.DENIED_METHODS.contains(name)) {
            deny("call to '${name}()'", sce)
        }
        checkType(sce.ownerType, sce)

        Expression args = transform(sce.arguments)
        if (owner == 'FileUtils') {
            return guardCall('checkedFileUtils', flatten([constant(name)], args))
        }

        StaticMethodCallExpression rebuilt = new StaticMethodCallExpression(sce.ownerType, name, args)
        rebuilt.setSourcePosition(sce)
        return rebuilt
    }

    private Expression transformProperty(PropertyExpression pe) {
        String name = pe.propertyAsString

        if (name != null && SandboxGuard.DENIED_PROPERTIES.contains(name)) {
            deny("property '${name}'", pe)
        }

        if (isClassRef(pe.objectExpression)) {
            String owner = pe.objectExpression.type.nameWithoutPackage
            if (owner == 'System' && SandboxGuard.DENIED_SYSTEM_MEMBERS.contains(name)) {
                deny("System.${name}", pe)
            }
            if (owner != null && SandboxGuard.DENIED_TYPES.contains(owner)) {
                deny("access to ${owner}.${name}", pe)
            }
        }

        // A computed name is only known at runtime, so the guard checks it along with the file jail.
        if (name == null || SandboxGuard.FILE_PROPERTIES.contains(name)) {
            Expression obj = transform(pe.objectExpression)
            Expression prop = transform(pe.property)
            if (pe.isSafe() || pe.isSpreadSafe()) {
                return guardCall('checkedFilePropertySafe',
                        new ArgumentListExpression(obj, prop, new ConstantExpression(pe.isSpreadSafe())))
            }
            return guardCall('checkedFileProperty', new ArgumentListExpression(obj, prop))
        }

        pe.objectExpression = transform(pe.objectExpression)
        return pe
    }

    private Expression transformBinary(BinaryExpression be) {
        int op = be.operation.type

        if (op == Types.ASSIGN && be.leftExpression instanceof PropertyExpression) {
            PropertyExpression lhs = be.leftExpression
            String pname = lhs.propertyAsString
            if (pname == null || SandboxGuard.FILE_PROPERTIES.contains(pname)) {
                Expression tgt = transform(lhs.objectExpression)
                Expression val = transform(be.rightExpression)
                return guardCall('checkedFilePropertySet',
                        new ArgumentListExpression(tgt, transform(lhs.property), val))
            }
        }

        if (Types.ofType(op, Types.ASSIGNMENT_OPERATOR) && isComputedProperty(be.leftExpression)) {
            be.leftExpression = checkedNameProperty(be.leftExpression)
            be.rightExpression = transform(be.rightExpression)
            return be
        }

        if (op == Types.LEFT_SHIFT) {
            Expression left = transform(be.leftExpression)
            Expression right = transform(be.rightExpression)
            return guardCall('checkedFileMethod',
                    new ArgumentListExpression(left, constant('leftShift'), right))
        }

        return super.transform(be)
    }

    private static boolean isComputedProperty(Expression e) {
        return e instanceof PropertyExpression && e.propertyAsString == null
    }

    /**
     * An update such as {@code +=} or {@code ++} needs the property itself as its target, so only its computed
     * name goes through the guard.
     */
    private PropertyExpression checkedNameProperty(PropertyExpression pe) {
        PropertyExpression rebuilt = new PropertyExpression(transform(pe.objectExpression),
                guardCall('checkedPropertyName', new ArgumentListExpression(transform(pe.property))), pe.isSafe())
        rebuilt.spreadSafe = pe.spreadSafe
        rebuilt.implicitThis = pe.implicitThis
        rebuilt.setSourcePosition(pe)
        return rebuilt
    }

    private void checkType(ClassNode type, ASTNode context) {
        if (type != null && SandboxGuard.DENIED_TYPES.contains(type.nameWithoutPackage)) {
            deny("reference to ${type.nameWithoutPackage}", context)
        }
    }

    private static boolean isClassRef(Expression e) {
        return e instanceof ClassExpression
    }

    private static String constantString(Expression e) {
        return e instanceof ConstantExpression ? String.valueOf(e.value) : null
    }

    private static ConstantExpression constant(String s) {
        return new ConstantExpression(s)
    }

    private static StaticMethodCallExpression guardCall(String method, ArgumentListExpression args) {
        return new StaticMethodCallExpression(GUARD, method, args)
    }

    private static StaticMethodCallExpression receiverCall(MethodCallExpression original, String method,
                                                           Expression receiver, List<Expression> leading,
                                                           Expression args) {
        if (!original.isSafe() && !original.isSpreadSafe()) {
            return guardCall(method, flatten(([receiver] + leading), args))
        }
        List head = [receiver] + leading + [new ConstantExpression(original.isSpreadSafe())]
        return guardCall(method + 'Safe', flatten(head, args))
    }

    private static ArgumentListExpression flatten(List<Expression> leading, Expression argsExpr) {
        ArgumentListExpression expression = new ArgumentListExpression()
        leading.each { expression.addExpression(it) }
        if (argsExpr instanceof TupleExpression) {
            argsExpr.expressions.each { expression.addExpression(it) }
        } else if (argsExpr != null) {
            expression.addExpression(argsExpr)
        }
        return expression
    }

    private void deny(String what, ASTNode node) {
        int line = node?.lineNumber ?: -1
        throw new SandboxSecurityException(
                "Sandbox violation: ${what} is not permitted in rule scripts" + (line > 0 ? " (line ${line})" : ''))
    }
}
