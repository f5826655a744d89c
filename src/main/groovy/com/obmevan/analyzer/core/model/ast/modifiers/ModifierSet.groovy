/*
 * Holds the declaration modifiers on an AST node, with duplicates collapsed by the Set. Callers
 * build it through a constructor or add, query it with has, hasAny or the is-checks, and render it
 * through toList, toMap or toString, which share one lowercase sorted form.
 */
package com.obmevan.analyzer.core.model.ast.modifiers

class ModifierSet {
    Set<Modifier> modifiers = [] as Set

    ModifierSet() {}

    ModifierSet(Modifier... modifiers) {
        // Turning the varargs array into a Set drops repeats, so ModifierSet(PUBLIC, PUBLIC) has
        // size 1.
        this.modifiers = modifiers as Set
    }

    ModifierSet(Collection<Modifier> modifiers) {
        // Copies into a new HashSet, so later add calls do not change the caller's collection.
        this.modifiers = new HashSet<>(modifiers)
    }

    void add(Modifier modifier) {
        modifiers.add(modifier)
    }

    boolean has(Modifier modifier) {
        return modifiers.contains(modifier)
    }

    boolean hasAny(Modifier... modifiers) {
        // The parameter shadows the field, so the field is reached through this.modifiers; with no
        // arguments the result is false.
        return modifiers.any { this.modifiers.contains(it) }
    }

    // Convenience checks for single modifiers
    boolean isPublic() { return has(Modifier.PUBLIC) }
    boolean isPrivate() { return has(Modifier.PRIVATE) }
    boolean isProtected() { return has(Modifier.PROTECTED) }
    boolean isInternal() { return has(Modifier.INTERNAL) }

    boolean isStatic() { return has(Modifier.STATIC) }
    boolean isAbstract() { return has(Modifier.ABSTRACT) }
    boolean isVirtual() { return has(Modifier.VIRTUAL) }
    boolean isOverride() { return has(Modifier.OVERRIDE) }
    boolean isSealed() { return has(Modifier.SEALED) }
    boolean isFinal() { return has(Modifier.FINAL) }
    boolean isConst() { return has(Modifier.CONST) }
    boolean isReadonly() { return has(Modifier.READONLY) }
    boolean isAsync() { return has(Modifier.ASYNC) }

    boolean isVolatile() { return has(Modifier.VOLATILE) }
    boolean isPartial() { return has(Modifier.PARTIAL) }
    boolean isExtern() { return has(Modifier.EXTERN) }
    boolean isUnsafe() { return has(Modifier.UNSAFE) }
    boolean isNew() { return has(Modifier.NEW) }

    List<String> toList() {
        // Sorting after lowercasing makes the output independent of hash order: {STATIC, PUBLIC}
        // gives [public, static].
        return modifiers
                .collect { it.toString().toLowerCase() }
                .sort()
    }

    Map<String, Object> toMap() {
        return [modifiers: toList()]
    }

    @Override
    String toString() {
        return toList().join(" ")
    }

    boolean isEmpty() { return modifiers.isEmpty() }
    int size() { return modifiers.size() }
}
