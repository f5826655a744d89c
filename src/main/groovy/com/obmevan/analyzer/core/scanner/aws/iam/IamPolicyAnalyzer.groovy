/*
 * Turns IAM policy documents, given as maps or JSON text, into normalized statement maps and
 * answers questions about them: whether an action is effectively allowed, whether a statement is
 * open to everyone without a guarding condition, whether a policy grants unrestricted admin, and
 * which candidate actions it grants. `grantsAction` and `matchingActions` both go through
 * `statements` and then `grantsIn`, which weighs every Allow against every Deny. Each public
 * method catches exceptions and returns false, an empty list or the input instead of throwing.
 * `resolveCfnValue` separately flattens CloudFormation intrinsic functions into placeholder
 * strings. Instances hold no state; only the constant condition-key set is shared.
 */
package com.obmevan.analyzer.core.scanner.aws.iam

import groovy.json.JsonSlurper
import java.util.regex.Pattern

/**
 * Shared, stateless IAM policy-document logic for AWS scanners.
 */
class IamPolicyAnalyzer {

    /**
     * Normalized statements of a policy document (Map or JSON String). Returns [] if the
     * policy is missing/unparseable. Statements are maps with keys: effect, actions,
     * notActions, resources, notResources, principals, conditions, and raw (the original
     * statement map).
     */
    List<Map> statements(def policyDoc) {
        // Malformed JSON thrown by `JsonSlurper` in `asDocument` lands in the catch, so
        // unparseable text yields [].
        try {
            def doc = asDocument(policyDoc)
            // A top-level JSON array or scalar is not treated as a policy.
            if (!(doc instanceof Map)) return []

            def stmtValue = ciGet(doc, 'Statement')
            // A lone statement object is wrapped so one-statement and many-statement documents
            // normalize alike; a missing Statement gives [].
            List raw = (stmtValue instanceof List) ? stmtValue
                    : (stmtValue != null ? [stmtValue] : [])
            // Non-map entries such as stray strings are dropped.
            return raw.findAll { it instanceof Map }.collect { normalizeStatement(it) }
        } catch (Exception ignored) {
            return []
        }
    }

    /**
     * Wildcard match of an IAM action pattern against an action (case-insensitive; supports
     * * and ?).
     */
    boolean actionMatches(String pattern, String action) {
        if (pattern == null || action == null) return false
        try {
            StringBuilder rx = new StringBuilder()
            // '*' becomes '.*', '?' becomes '.', and every other character is quoted so regex
            // metacharacters stay literal; "s3:Get*" thus matches "S3:GetObject".
            pattern.each { ch ->
                switch (ch) {
                    case '*': rx.append('.*');          break
                    case '?': rx.append('.');           break
                    default:  rx.append(Pattern.quote(ch)); break
                }
            }
            // `matches()` requires the whole action to fit, so "s3:Get" does not match
            // "s3:GetObject".
            return Pattern.compile(rx.toString(),
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                    .matcher(action).matches()
        } catch (Exception ignored) {
            return false
        }
    }

    /**
     * Does the policy's statement set Allow {@code action}, honoring Deny override and
     * wildcards? Effective allow = some Allow covers it AND no Deny covers it. NotAction
     * Allows (allow everything except) are matched.
     */
    boolean grantsAction(def policyDoc, String action) {
        try {
            return grantsIn(statements(policyDoc), action)
        } catch (Exception ignored) {
            return false
        }
    }

    /**
     * True when a statement grants to everyone — the canonical {"*"} or {"AWS":"*"} — and
     * carries no condition that keys on who may invoke.
     */
    boolean isPublicStatement(Map stmt) {
        try {
            Map s = normalized(stmt)
            if (s == null) return false

            // Principal "*" normalizes to ['*'] and map principals to [type, id] pairs, so p[1] ==
            // '*' catches {"AWS":"*"} and also any other type whose id is "*".
            boolean starPrincipal = s.principals.any { p ->
                p instanceof List && (p == ['*'] || (p.size() == 2 && p[1] == '*'))
            }
            // A star principal guarded by a key such as aws:PrincipalOrgID is not counted as
            // public.
            return starPrincipal && !hasRestrictingCondition(s)
        } catch (Exception ignored) {
            return false
        }
    }

    /** Condition keys that act as an accepted guard on who may use the surface. */
    private static final Set<String> RESTRICTING_CONDITION_KEYS =
            ['aws:principalorgid', 'aws:principalorgpaths', 'aws:principalaccount',
             'aws:principalarn', 'aws:sourcearn', 'aws:sourceaccount', 'aws:sourceowner',
             'aws:sourcevpce', 'aws:sourcevpc', 'sts:externalid', 'aws:sourceip']
            .toSet().asImmutable()

    /** True when any condition operator keys on one of the restricting keys. */
    boolean hasRestrictingCondition(Map stmt) {
        try {
            Map s = normalized(stmt)
            // Conditions have the shape operator → {key → value}, e.g. {"StringEquals":
            // {"aws:SourceAccount": "123"}}.
            if (s == null || !(s.conditions instanceof Map)) return false
            return s.conditions.any { op, keys ->
                keys instanceof Map && keys.keySet().any { k ->
                    RESTRICTING_CONDITION_KEYS.contains(String.valueOf(k).toLowerCase())
                }
            }
        } catch (Exception ignored) {
            return false
        }
    }

    /**
     * True when some Allow grants {@code action: *} (or {@code *:*}) to {@code Resource: *}
     * with no conditions — unambiguous admin.
     */
    boolean isFullAdmin(def policyDoc) {
        try {
            // One statement must meet all four tests; Allow * on a specific resource or with any
            // condition does not count, and NotAction statements never do.
            return statements(policyDoc).any { s ->
                isAllow(s) &&
                        s.actions.any { a -> trimmed(a) == '*' || trimmed(a) == '*:*' } &&
                        s.resources.any { r -> trimmed(r) == '*' } &&
                        s.conditions.isEmpty()
            }
        } catch (Exception ignored) {
            return false
        }
    }

    /**
     * Subset of {@code candidateActions} that {@link #grantsAction} would confirm against
     * the resolved policy.
     */
    List<String> matchingActions(def policyDoc, List<String> candidateActions) {
        try {
            if (!candidateActions) return []
            // Parses once and reuses the statements for every candidate.
            List stmts = statements(policyDoc)
            // Null candidates are skipped.
            return candidateActions.findAll { it != null && grantsIn(stmts, it) }
        } catch (Exception ignored) {
            return []
        }
    }

    /**
     * Reduces a CloudFormation intrinsic-function map into interpolation placeholders
     * (${Ref:..}, ${GetAtt:..}, ${ImportValue:..}); Fn::Sub yields its template and Fn::Join
     * is joined. Other maps and lists are resolved element by element.
     */
    def resolveCfnValue(def v) {
        try {
            if (v instanceof Map) {
                // Only single-key maps can be intrinsics; larger maps are resolved entry by entry
                // below.
                if (v.size() == 1) {
                    def key = v.keySet().iterator().next()
                    def value = v[key]
                    switch (key) {
                        case 'Ref':
                            // {"Ref":"MyBucket"} becomes "${Ref:MyBucket}".
                            return "\${Ref:${value}}".toString()
                        case 'Fn::GetAtt':
                            // ["Role","Arn"] becomes "${GetAtt:Role.Arn}".
                            def att = value instanceof List ? value.join('.') : value
                            return "\${GetAtt:${att}}".toString()
                        case 'Fn::ImportValue':
                            // The import name may itself be an intrinsic, so it is resolved
                            // recursively.
                            return "\${ImportValue:${resolveCfnValue(value)}}".toString()
                        case 'Fn::Sub':
                            // The Sub template is returned unexpanded; the list form keeps the
                            // template and drops the variable map.
                            return String.valueOf(value instanceof List ? value[0] : value)
                        case 'Fn::Join':
                            // {"Fn::Join":["", ["arn:aws:s3:::", {"Ref":"B"}]]} becomes
                            // "arn:aws:s3:::${Ref:B}".
                            if (value instanceof List && value.size() == 2 && value[1] instanceof List) {
                                String delim = String.valueOf(value[0])
                                return value[1].collect { String.valueOf(resolveCfnValue(it)) }.join(delim)
                            }
                            // A Join of any other shape falls through to generic map resolution,
                            // keeping its key.
                            break
                    }
                }
                return v.collectEntries { k, val -> [k, resolveCfnValue(val)] }
            }
            if (v instanceof List) return v.collect { resolveCfnValue(it) }
            return v
        } catch (Exception ignored) {
            // On failure the input is returned unchanged.
            return v
        }
    }

    // ── internal ────────────────────────────────────────────────────────────────

    private def asDocument(def policyDoc) {
        if (policyDoc instanceof Map) return policyDoc
        if (policyDoc instanceof CharSequence) {
            String text = policyDoc.toString().trim()
            // Blank text yields null, which `statements` treats as no policy.
            if (!text) return null
            return new JsonSlurper().parseText(text)   // raise on malformed JSON
        }
        return null
    }

    private Map normalizeStatement(Map stmt) {
        // `raw` keeps the original map so callers can read fields not normalized here.
        return [
                effect        : ciGet(stmt, 'Effect'),
                actions       : asList(ciGet(stmt, 'Action')),
                notActions    : asList(ciGet(stmt, 'NotAction')),
                resources     : asList(ciGet(stmt, 'Resource')),
                notResources  : asList(ciGet(stmt, 'NotResource')),
                principals    : normalizePrincipals(ciGet(stmt, 'Principal')),
                conditions    : conditionsMap(ciGet(stmt, 'Condition')),
                raw           : stmt
        ]
    }

    private Map normalized(Map stmt) {
        if (stmt == null) return null
        // Already normalized (has our structural keys) → use as-is.
        if (stmt.containsKey('principals') && stmt.containsKey('conditions')) return stmt
        return normalizeStatement(stmt)
    }

    private List normalizePrincipals(def principal) {
        if (principal == null) return []
        if (principal instanceof CharSequence) {
            // A non-star string principal becomes a [null, text] pair with no type.
            return trimmed(principal) == '*' ? [['*']] : [[null, principal.toString()]]
        }
        if (principal instanceof Map) {
            List out = []
            // {"AWS":["arn1","*"]} becomes [["AWS","arn1"],["AWS","*"]].
            principal.each { type, ids ->
                asList(ids).each { id -> out.add([String.valueOf(type), id]) }
            }
            return out
        }
        // Lists, numbers and other shapes yield no principals.
        return []
    }

    private Map conditionsMap(def condition) {
        // Non-map conditions are treated as none.
        return (condition instanceof Map) ? condition : [:]
    }

    private List asList(def v) {
        if (v == null) return []
        return (v instanceof List) ? v : [v]
    }

    private def ciGet(Map map, String key) {
        // An exact key wins; otherwise the first key equal ignoring case is used.
        if (map.containsKey(key)) return map[key]
        def match = map.keySet().find { String.valueOf(it).equalsIgnoreCase(key) }
        return match != null ? map[match] : null
    }

    /**
     * `String.valueOf(null)` is "null", so a missing Effect is neither Allow nor Deny.
     */
    private boolean isAllow(Map s) { return String.valueOf(s.effect).equalsIgnoreCase('Allow') }
    private boolean isDeny(Map s)  { return String.valueOf(s.effect).equalsIgnoreCase('Deny') }

    private boolean stmtCoversAction(Map s, String action) {
        // Action takes precedence; an empty Action list is falsy and falls through to NotAction.
        // Non-string entries are ignored.
        if (s.actions) return s.actions.any { it instanceof CharSequence && actionMatches(it.toString(), action) }
        // NotAction: covers everything except the listed actions.
        if (s.notActions) return !s.notActions.any { it instanceof CharSequence && actionMatches(it.toString(), action) }
        // A statement with neither Action nor NotAction covers nothing.
        return false
    }

    private boolean grantsIn(List<Map> stmts, String action) {
        // Only effect and action are compared; resources and conditions are not. Allow "s3:*" with
        // Deny "s3:Delete*" grants s3:GetObject but not s3:DeleteObject.
        boolean allowed = stmts.any { isAllow(it) && stmtCoversAction(it, action) }
        boolean denied  = stmts.any { isDeny(it)  && stmtCoversAction(it, action) }
        return allowed && !denied
    }

    /**
     * Non-strings give null, which never equals '*'.
     */
    private static String trimmed(def v) { return (v instanceof CharSequence) ? v.toString().trim() : null }
}
