package com.altatix.gitleaks.config

import com.altatix.gitleaks.Allowlist
import com.altatix.gitleaks.AllowlistCondition
import com.altatix.gitleaks.Extend
import com.altatix.gitleaks.ExtendResolver
import com.altatix.gitleaks.GoCase
import com.altatix.gitleaks.GoRegex
import com.altatix.gitleaks.InvalidConfigException
import com.altatix.gitleaks.RegexTarget
import com.altatix.gitleaks.RequiredRule
import com.altatix.gitleaks.Rule
import com.altatix.gitleaks.ScanConfig
import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/**
 * Reads a gitleaks TOML configuration. Extends are resolved through
 * [ExtendResolver]: a `useDefault` extend applies the embedded
 * [ScanConfig.DEFAULT_TOML], a `path` extend is handed to [ExtendResolver.read]
 * to obtain its TOML, and the result is merged with host-wins scalars per-id
 * rule overwrite and union of tags, keywords and allowlists. Depth counts the
 * TOML files read; extends stop being followed once it reaches
 * [MAX_EXTEND_DEPTH].
 */
class TomlConfigReader(private val extends: ExtendResolver) {

    private companion object {
        /** Depth at which extends are no longer followed. */
        const val MAX_EXTEND_DEPTH = 2
        /**
         * One TomlMapper is shared by every reader instance and every recursive call.
         */
        val MAPPER = TomlMapper()
    }

    /**
     * Pass depth 0 for a top-level config; an empty path drops the " in path" part from error
     * messages.
     */
    fun read(toml: String, path: String, depth: Int): ScanConfig {
        val root = try {
            MAPPER.readTree(toml)
        } catch (e: JacksonException) {
            // originalMessage is Jackson's message without the appended source-location text.
            throw InvalidConfigException("invalid TOML${if (path == "") "" else " in $path"}: ${e.originalMessage}", e)
        }
        // Runs on the whole tree before translation, so an overflowing number fails even in tables
        // that translate never reads.
        checkNumbers(root, path)
        return translate(ViperTable(root), path, depth)
    }

    /*
     * Rejects floats that overflow to infinity and integers that do not fit a
     * Long, reporting them as `out of range`.
     */
    private fun checkNumbers(node: JsonNode, path: String) {
        // Recurses through objects and arrays; forEach on a container visits its values.
        if (node.isContainer) {
            node.forEach { checkNumbers(it, path) }
        } else {
            // A decimal that Jackson kept as BigDecimal but that is too large for a double, such
            // as 1e400, converts to Infinity and is rejected here.
            if (node.isBigDecimal && node.decimalValue().toDouble().isInfinite()) {
                throw InvalidConfigException("invalid TOML${if (path == "") "" else " in $path"}: float ${node.asString()} is out of range")
            }
            // For example 9223372036854775808, one past Long.MAX_VALUE, cannot convert to Long and
            // is rejected.
            if (node.isBigInteger && !node.canConvertToLong()) {
                throw InvalidConfigException("invalid TOML${if (path == "") "" else " in $path"}: integer ${node.asString()} is out of range")
            }
        }
    }

    private fun translate(root: ViperTable, path: String, depth: Int): ScanConfig {
        // LinkedHashMap keeps file order; a repeated id replaces the earlier rule's value but
        // keeps its first position.
        val rules = linkedMapOf<String, Rule>()
        root.tables("rules").forEach { vr ->
            val id = vr.string("id")
            // Empty regex or path strings become null instead of compiled patterns, and keywords
            // are lowercased through GoCase.
            val rule = Rule(
                id = id,
                description = vr.string("description"),
                regex = vr.string("regex").takeIf { it.isNotEmpty() }?.let(GoRegex::compile),
                path = vr.string("path").takeIf { it.isNotEmpty() }?.let(GoRegex::compile),
                secretGroup = vr.long("secretgroup"),
                entropy = vr.double("entropy"),
                keywords = vr.strings("keywords").map(GoCase::lower),
                tags = vr.strings("tags"),
                allowlists = ruleAllowlists(vr, id),
                required = vr.tables("required").map { requiredRule ->
                    val requiredId = requiredRule.string("id")
                    if (requiredId.isEmpty()) {
                        // The message is prefixed with the id of the rule that owns the empty
                        // [[rules.required]] entry.
                        throw InvalidConfigException("$id: [[rules.required]] rule ID is empty")
                    }
                    RequiredRule(requiredId, requiredRule.intOrNull("withinlines"), requiredRule.intOrNull("withincolumns"))
                },
                skipReport = vr.boolean("skipreport"),
            )
            rules[id] = rule
        }
        // Required ids are checked only against rules in this same file, before any extend is
        // merged, so a rule defined only in an extended config cannot be required.
        rules.values.forEach { rule ->
            rule.required.forEach { required ->
                if (!rules.containsKey(required.ruleId)) {
                    throw InvalidConfigException("${rule.id}: [[rules.required]] rule ID '${required.ruleId}' does not exist")
                }
            }
        }
        // Without an [extend] table a default Extend() is recorded.
        val ex = root.table("extend")?.let {
            Extend(
                path = it.string("path"),
                url = it.string("url"),
                useDefault = it.boolean("usedefault"),
                disabledRules = it.strings("disabledrules"),
            )
        } ?: Extend()

        // Split the config-global allowlists by target rule: allowlists tagged
        // with targetRules patch those rules; the rest stay global.
        val globalAllowlists = mutableListOf<Allowlist>()
        val allowlistsByRuleId = mutableMapOf<String, MutableList<Allowlist>>()
        val deprecatedAllowlist = root.table("allowlist")
        val allowlists = root.tables("allowlists")
        if (deprecatedAllowlist != null && allowlists.isNotEmpty()) {
            throw InvalidConfigException("[allowlist] is deprecated, it cannot be used alongside [[allowlists]]")
        }
        (allowlists + listOfNotNull(deprecatedAllowlist)).forEach {
            val a = try {
                allowlist(it)
            } catch (e: InvalidConfigException) {
                // Errors from allowlist() are prefixed with the section name, for example
                // "[[allowlists]] unknown allowlist |condition| ...".
                throw InvalidConfigException("[[allowlists]] ${e.message}", e)
            }
            val targetRules = it.strings("targetrules")
            if (targetRules.isEmpty()) {
                globalAllowlists.add(a)
            } else {
                // An allowlist with targetRules ["a","b"] goes into both lists and not into the
                // global allowlists.
                targetRules.forEach { ruleId -> allowlistsByRuleId.getOrPut(ruleId, ::mutableListOf).add(a) }
            }
        }

        // Starts from this file's rules, global allowlists and file order; extendedBy mutates this
        // object in place.
        var merged = Merging(rules, rules.keys.toMutableList(), globalAllowlists)

        // At depth 2 the [extend] table is still recorded in the result but not followed, and the
        // path/useDefault conflict is not checked.
        if (depth != MAX_EXTEND_DEPTH) {
            if (ex.path.isNotEmpty() && ex.useDefault) {
                throw InvalidConfigException("unable to load config due to extend.path and extend.useDefault being set")
            }

            // The check above allows at most one of useDefault and path, so at most one branch
            // loads a config.
            val loaded = when {
                ex.useDefault -> readExtend("failed to load extended default config") {
                    // The embedded default is read with an empty path, so its errors carry no file
                    // location.
                    read(ScanConfig.DEFAULT_TOML, "", depth + 1)
                }
                ex.path.isNotEmpty() -> readExtend("failed to load extended config") {
                    // Only InvalidConfigException is wrapped by readExtend; any other exception
                    // from the resolver propagates unchanged.
                    val toml = extends.read(ex.path)
                    read(toml, ex.path, depth + 1)
                }
                else -> null
            }
            if (loaded != null) {
                merged = merged.extendedBy(loaded, ex.disabledRules)
            }
        }

        // Validate regexes and patch rule allowlists from targeted config-global
        // allowlists; only the top-level config (depth 0) does this.
        if (depth == 0) {
            // Validation runs once, after merging, so extended rules are checked in their final
            // merged form.
            merged.rules.values.forEach { it.validate() }
            // Patching happens after the merge, so a target id may name a rule that came from an
            // extended config.
            allowlistsByRuleId.forEach { (ruleId, patch) ->
                val rule = merged.rules[ruleId]
                    ?: throw InvalidConfigException("[[allowlists]] target rule ID '$ruleId' does not exist")
                // Targeted allowlists are appended after the rule's own allowlists.
                merged.rules[ruleId] = rule.copy(allowlists = rule.allowlists + patch)
            }
        }

        // Rules are emitted in the sequence of the order list.
        return ScanConfig(
            title = root.string("title"),
            description = root.string("description"),
            path = path,
            minVersion = root.string("minversion"),
            extend = ex,
            rules = merged.order.mapNotNull { merged.rules[it] },
            allowlists = merged.allowlists,
        )
    }

    private fun ruleAllowlists(rule: ViperTable, id: String): List<Allowlist> {
        val deprecated = rule.table("allowlist")
        val allowlists = rule.tables("allowlists")
        if (deprecated != null && allowlists.isNotEmpty()) {
            // Both forms in one rule is an error, mirroring the config-level check in translate.
            throw InvalidConfigException("$id: [rules.allowlist] is deprecated, it cannot be used alongside [[rules.allowlist]]")
        }
        return (allowlists + listOfNotNull(deprecated)).map {
            try {
                allowlist(it)
            } catch (e: InvalidConfigException) {
                throw InvalidConfigException("$id: [[rules.allowlists]] ${e.message}", e)
            }
        }
    }

    private fun allowlist(a: ViperTable): Allowlist {
        val condition = AllowlistCondition.parse(a.string("condition"))
            ?: throw InvalidConfigException("unknown allowlist |condition| '${a.string("condition")}' (expected 'and', 'or')")
        val regexTarget = RegexTarget.parse(a.string("regextarget"))
            ?: throw InvalidConfigException("unknown allowlist |regexTarget| '${a.string("regextarget")}' (expected 'match', 'line')")
        return Allowlist(
            description = a.string("description"),
            condition = condition,
            commits = a.strings("commits"),
            paths = a.strings("paths").map(GoRegex::compile),
            regexTarget = regexTarget,
            regexes = a.strings("regexes").map(GoRegex::compile),
            stopWords = a.strings("stopwords"),
        )
    }

    /**
     * Wraps only InvalidConfigException, so nested extends stack prefixes, for example "failed to
     * load extended config, err: failed to load extended default config, err: ...".
     */
    private inline fun <T> readExtend(what: String, block: () -> T): T =
        try {
            block()
        } catch (e: InvalidConfigException) {
            throw InvalidConfigException("$what, err: ${e.message}", e)
        }

    /**
     * Mutable accumulator for one config's rules, their output order and its global allowlists.
     */
    private class Merging(
        val rules: LinkedHashMap<String, Rule>,
        val order: MutableList<String>,
        val allowlists: MutableList<Allowlist>,
    ) {
        /** host-wins per-id overwrite of scalars; tags, keywords and allowlists keep base's first. */
        fun extendedBy(base: ScanConfig, disabled: List<String>): Merging {
            // Disabled ids are dropped only from the base; a host rule with the same id stays.
            val off = disabled.toSet()
            base.rules.forEach { b ->
                if (b.id !in off) {
                    val e = rules[b.id]
                    // A base-only rule is added and its id appended to the order.
                    if (e == null) {
                        rules[b.id] = b
                        order.add(b.id)
                    } else {
                        // Copying from the base means required, skipReport and id come from the
                        // base rule. For example, host entropy 0.0 and base 3.5 gives 3.5, while
                        // host secretGroup 2 is kept over the base value.
                        rules[b.id] = b.copy(
                            description = e.description.ifEmpty { b.description },
                            entropy = if (e.entropy == 0.0) b.entropy else e.entropy,
                            secretGroup = if (e.secretGroup != 0L) e.secretGroup else b.secretGroup,
                            regex = e.regex ?: b.regex,
                            path = e.path ?: b.path,
                            tags = b.tags + e.tags,
                            keywords = b.keywords + e.keywords,
                            allowlists = b.allowlists + e.allowlists,
                        )
                    }
                }
            }
            // Base global allowlists follow the host's own.
            allowlists.addAll(base.allowlists)
            // Once an extend has been merged, rule order becomes alphabetical by id; without an
            // extend it stays in file order.
            order.sort()
            return this
        }
    }
}
