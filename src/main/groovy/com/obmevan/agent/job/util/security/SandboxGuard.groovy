package com.obmevan.agent.job.util.security

import groovy.util.logging.Slf4j
import org.apache.commons.io.FileUtils
import org.codehaus.groovy.runtime.InvokerHelper

/**
 * Runtime enforcement core for rule scripts. It has two independent responsibilities:
 * <ol>
 *   <li>a <b>type/method denylist</b> — no reflection, class probing, subprocess, network, threading, or dynamic
 *       code loading;</li>
 *   <li>a <b>project-directory path jail</b> — file access resolves on the <em>existing</em> filesystem and must
 *       stay under the project directory, and writes require a write-permitted task context.</li>
 * </ol>
 * The path jail is scoped per task via a thread-local context entered with {@link #enter}. A file touch outside
 * such a context skips the jail rather than failing.
 */
@Slf4j
final class SandboxGuard {

    static final Set<String> DENIED_TYPES = [
        'Runtime', 'ProcessBuilder', 'Process',
        'Thread', 'ThreadGroup', 'ThreadPoolExecutor', 'ThreadLocal',
        'Socket', 'ServerSocket', 'DatagramSocket', 'MulticastSocket',
        'URL', 'URLConnection', 'HttpURLConnection',
        'URLClassLoader', 'ClassLoader', 'SecureClassLoader',
        'GroovyClassLoader', 'GroovyShell', 'GroovyScriptEngine', 'GroovyCodeSource',
        'ScriptEngine', 'ScriptEngineManager', 'Eval',
        'ObjectInputStream', 'ObjectOutputStream'
    ].toSet().asImmutable()

    static final Set<String> DENIED_METHODS = [
        'execute', 'exec',
        'forName', 'newInstance', 'getClassLoader', 'loadClass', 'defineClass',
        'getConstructor', 'getConstructors', 'getDeclaredConstructor', 'getDeclaredConstructors',
        'getMethod', 'getMethods', 'getDeclaredMethod', 'getDeclaredMethods',
        'getField', 'getFields', 'getDeclaredField', 'getDeclaredFields',
        'setAccessible', 'invoke', 'invokeMethod',
        'getMetaClass', 'setMetaClass',
        'halt', 'getenv', 'loadLibrary', 'setSecurityManager', 'exitProcess',
        'evaluate', 'parseClass', 'createGroovyShell'
    ].toSet().asImmutable()

    static final Set<String> DENIED_PROPERTIES = ['metaClass'].toSet().asImmutable()

    static final Set<String> DENIED_SYSTEM_MEMBERS = [
        'exit', 'getenv', 'getProperty', 'setProperty', 'getProperties', 'setProperties',
        'load', 'loadLibrary', 'setSecurityManager', 'inheritedChannel', 'console'
    ].toSet().asImmutable()

    // ---- file access -------------------------------------------------------------------------------------------

    static final Set<String> FILE_TYPES = [
        'File', 'FileInputStream', 'FileReader', 'FileOutputStream', 'FileWriter', 'RandomAccessFile'
    ].toSet().asImmutable()

    static final Set<String> FILE_READ_METHODS = [
        'getText', 'readLines', 'readBytes', 'getBytes', 'eachLine', 'splitEachLine',
        'newInputStream', 'newReader', 'newDataInputStream',
        'withInputStream', 'withReader', 'withDataInputStream',
        'listFiles', 'list', 'eachFile', 'eachFileRecurse', 'eachDir', 'eachDirRecurse',
        'eachFileMatch', 'eachDirMatch', 'traverse', 'filterLine', 'asWritable'
    ].toSet().asImmutable()

    static final Set<String> FILE_WRITE_METHODS = [
        'write', 'append', 'setText', 'setBytes', 'leftShift',
        'newWriter', 'newOutputStream', 'newDataOutputStream', 'newPrintWriter',
        'withWriter', 'withWriterAppend', 'withOutputStream', 'withDataOutputStream', 'withPrintWriter',
        'delete', 'deleteDir', 'renameTo', 'mkdir', 'mkdirs', 'createNewFile',
        'setReadable', 'setWritable', 'setExecutable', 'setReadOnly', 'setLastModified'
    ].toSet().asImmutable()

    static final Set<String> FILE_PROPERTIES = ['text', 'bytes'].toSet().asImmutable()

    /** Default whole-task timeout (seconds). */
    static final long DEFAULT_TIMEOUT_SECONDS = 30

    /** Per-thread stack of active task contexts; the path jail consults the innermost (top) entry. */
    private static final ThreadLocal<Deque<Context>> STACK = ThreadLocal.withInitial({ new ArrayDeque<Context>() })

    private SandboxGuard() {}

    private static final class Context {
        final File   root
        final boolean allowWrites
        Context(final File root, final boolean allowWrites) {
            this.root = (root != null) ? safeCanonical(root) : null
            this.allowWrites = allowWrites
        }
    }

    // ---- thread-local task context -----------------------------------------------------------------------------

    static void enter(final File projectRoot, final boolean allowWrites) {
        STACK.get().push(new Context(projectRoot, allowWrites))
    }

    static void exit() {
        final Deque<Context> s = STACK.get()
        if (!s.isEmpty()) {
            s.pop()
        }
        if (s.isEmpty()) {
            STACK.remove()
        }
    }

    private static Context current() {
        final Deque<Context> s = STACK.get()
        return s.isEmpty() ? null : s.peek()
    }

    // ---- file helpers -------------------------------------------------------------------------------------------

    /**
     * Replacement for {@code new File(...)}: builds the file (constructors do not touch the disk), so only
     * operations on the returned object are jailed.
     */
    static File checkedFile(Object... args) {
        return buildFile(args)
    }

    /**
     * Replacement for {@code new FileInputStream(...)} etc. Construction opens the file, so it is jailed: writing
     * constructors require a writable task context, and the path must resolve under the project directory.
     */
    static Object checkedFileStream(final String typeName, final Object... args) {
        final File f = fileArg(args)
        final boolean write = typeName in ['FileOutputStream', 'FileWriter'] ||
            (typeName == 'RandomAccessFile' && args.length > 1 && String.valueOf(args[1]).contains('w'))
        if (f != null) {
            jail(f, write, "new ${typeName}")
        }
        final Class<?> type = Class.forName('java.io.' + typeName)
        return InvokerHelper.invokeConstructorOf(type, args)
    }

    /**
     * Replacement for the method call {@code expr.name(args)}. If the receiver is a {@code File}, jail it and any
     * {@code File} argument (such as the destination of {@code renameTo}) first.
     */
    static Object checkedFileMethod(final Object receiver, final String name, final Object... args) {
        if (receiver instanceof File) {
            final boolean write = FILE_WRITE_METHODS.contains(name)
            ([receiver] + (args as List)).each { if (it instanceof File) jail(it, write, name) }
        }
        return InvokerHelper.invokeMethod(receiver, name, args)
    }

    /**
     * Null-safe / spread variant of {@link #checkedFileMethod}. Honours Groovy's null-safe {@code ?.} (a null
     * receiver short-circuits to null) and the spread operator {@code *.} (the call fans out over the receiver's
     * elements); each resolved target is then routed through the same per-target file jail as {@code checkedFileMethod}.
     */
    static Object checkedFileMethodSafe(final Object receiver, final String name, final boolean spread,
                                        final Object... args) {
        return safeDispatch(receiver, spread) { Object target ->
            return checkedFileMethod(target, name, args)
        }
    }

    /**
     * Null-safe / spread variant of {@link #checkedDynamicCall}.
     */
    static Object checkedDynamicCallSafe(final Object receiver, final Object nameObj, final boolean spread,
                                         final Object... args) {
        return safeDispatch(receiver, spread) { Object target ->
            return checkedDynamicCall(target, nameObj, args)
        }
    }

    /**
     * Null-safe / spread variant of {@link #checkedFileProperty}.
     */
    static Object checkedFilePropertySafe(final Object receiver, final Object name, final boolean spread) {
        return safeDispatch(receiver, spread) { Object target ->
            return checkedFileProperty(target, name)
        }
    }

    /** Applies the null-safe / spread dispatch around a single-target call {@code call(target)}. */
    private static Object safeDispatch(final Object receiver, final boolean spread, final Closure<Object> call) {
        if (receiver == null) {
            return null                                                  // null-safe short-circuit
        }
        if (!spread) {
            return call.call(receiver)
        }
        return InvokerHelper.asList(receiver).collect { final Object element ->
            return (element == null) ? null : call.call(element)
        }
    }

    /** Replacement for {@code org.apache.commons.io.FileUtils.name(args)}: jailed like a file op. */
    static Object checkedFileUtils(final String name, final Object... args) {
        final boolean write = ['write', 'copy', 'delete', 'move', 'clean', 'output', 'touch', 'create'].any {
            name.toLowerCase().contains(it)
        } || name.startsWith('force')
        for (final Object o : args) {
            if (o instanceof File) {
                jail(o, write, "FileUtils.${name}")
            }
        }
        return InvokerHelper.invokeStaticMethod(FileUtils, name, args)
    }

    /**
     * Replacement for the property access {@code expr.prop}, and for {@code expr."$prop"} whose name is checked
     * here: when the receiver is a {@code File} and the property reads its content, jail it as a read before
     * resolving the property.
     */
    static Object checkedFileProperty(final Object receiver, final Object nameObj) {
        final String name = checkedName(receiver, nameObj, DENIED_PROPERTIES, 'property')
        if (receiver instanceof File && FILE_PROPERTIES.contains(name)) {
            jail(receiver, false, name)
        }
        return InvokerHelper.getProperty(receiver, name)
    }

    /**
     * Replacement for the property assignment {@code expr.prop = value}: when the receiver is a {@code File}, jail
     * it as a write (which also requires a writable task context) before performing the assignment. A computed
     * name is checked here.
     */
    static Object checkedFilePropertySet(final Object receiver, final Object nameObj, final Object value) {
        final String name = checkedName(receiver, nameObj, DENIED_PROPERTIES, 'property')
        if (receiver instanceof File) {
            jail(receiver, true, name)
        }
        InvokerHelper.setProperty(receiver, name, value)
        return value
    }

    /**
     * Replacement for the dynamically-named call {@code receiver."$name"(args)}. The name is only known at runtime,
     * so the denylist and the file jail are enforced here: dynamic calls to denied method names are rejected and
     * calls on {@code File} receivers to the selected file API are jailed.
     */
    static Object checkedDynamicCall(final Object receiver, final Object nameObj, final Object... args) {
        final String name = checkedName(receiver, nameObj, DENIED_METHODS, 'call to')
        if (FILE_WRITE_METHODS.contains(name) || FILE_READ_METHODS.contains(name)) {
            return checkedFileMethod(receiver, name, args)
        }
        return InvokerHelper.invokeMethod(receiver, name, args)
    }

    /**
     * Replacement for the method reference {@code receiver.&"$name"}: the name is only known at runtime, so the
     * denylist is enforced here before the reference is built.
     */
    static Closure checkedMethodPointer(final Object receiver, final Object nameObj) {
        return InvokerHelper.getMethodPointer(receiver, checkedName(receiver, nameObj, DENIED_METHODS, 'reference to'))
    }

    /** Replacement for the computed name of a property that an update such as {@code +=} targets. */
    static String checkedPropertyName(final Object nameObj) {
        return checkedName(null, nameObj, DENIED_PROPERTIES, 'property')
    }

    /** Rejects a name known only at runtime that the compile-time check denies, including {@code System} members. */
    private static String checkedName(final Object receiver, final Object nameObj, final Set<String> denied,
                                      final String what) {
        final String name = String.valueOf(nameObj)
        if (denied.contains(name) || (System.is(receiver) && DENIED_SYSTEM_MEMBERS.contains(name))) {
            throw new SandboxSecurityException("Dynamically-named ${what} '${name}' is not permitted in rule scripts")
        }
        return name
    }

    /**
     * Validates a resolved file access: the target must lie under the current task's project directory, and a write
     * additionally requires a write-permitted context. When no context is set nothing is jailed.
     */
    private static void jail(final File target, final boolean write, final String op) {
        final Context ctx = current()
        if (ctx == null) {
            log.debug("File op '{}' ran without a sandbox context; path-jail skipped", op)
            return
        }
        if (write && !ctx.allowWrites) {
            throw new SandboxSecurityException(
                "File write '${op}' is not permitted while evaluating a rule (read-only context)")
        }
        if (ctx.root != null) {
            final File canonical = safeCanonical(target)
            final String root = ctx.root.path + File.separator
            final String path = canonical.path + File.separator
            if (!path.startsWith(root)) {
                throw new SandboxSecurityException(
                    "File access '${op}' escapes the project directory: ${target}")
            }
        }
    }

    private static File buildFile(final Object... args) {
        if (args.length == 1) {
            return new File(String.valueOf(args[0]))
        }
        if (args.length >= 2) {
            final Object a0 = args[0]
            if (a0 instanceof File) {
                return new File(a0, String.valueOf(args[1]))
            }
            return new File(String.valueOf(a0), String.valueOf(args[1]))
        }
        return new File('')
    }

    private static File fileArg(final Object... args) {
        if (args.length == 0) {
            return null
        }
        final Object a0 = args[0]
        if (a0 instanceof File) {
            return a0
        }
        if (a0 instanceof CharSequence) {
            return new File(a0.toString())
        }
        return null
    }

    private static File safeCanonical(final File f) {
        try {
            return f.getCanonicalFile()
        } catch (IOException ignored) {
            return f.getAbsoluteFile()
        }
    }
}
