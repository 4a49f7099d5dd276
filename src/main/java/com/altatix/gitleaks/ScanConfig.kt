package com.altatix.gitleaks

import com.altatix.gitleaks.config.TomlConfigReader
import java.nio.file.Files
import java.nio.file.Path

/**
 * Parsed gitleaks configuration.
 *
 * [rules] keeps file order, while [keywords] is the collected union over all rules.
 */
class ScanConfig(
    val title: String = "",
    val description: String = "",
    /** Path the config was loaded from ("" for inline parses / the built-in default). */
    val path: String = "",
    /** `minVersion` from the TOML. */
    val minVersion: String = "",
    val extend: Extend = Extend(),
    val rules: List<Rule>,
    val allowlists: List<Allowlist> = emptyList(),
) {
    /**
     * Later rules with a duplicate id replace earlier ones here, while rules still holds both.
     */
    val rulesById: Map<String, Rule> = rules.associateBy { it.id }

    /** Union of every rule's keywords. */
    val keywords: Set<String> = rules.flatMapTo(LinkedHashSet()) { it.keywords }

    /**
     * The copy recomputes rulesById and keywords from the kept rules only.
     */
    fun filterRules(keep: (Rule) -> Boolean): ScanConfig =
        ScanConfig(title, description, path, minVersion, extend, rules.filter(keep), allowlists)

    /**
     * Same rules and settings, only path changes; used to record where a config came from.
     */
    fun withPath(path: String): ScanConfig =
        ScanConfig(title, description, path, minVersion, extend, rules, allowlists)

    companion object {
        /** The built-in gitleaks ruleset, read from the bundled resource. */
        val DEFAULT_TOML: String by lazy {
            // The resource ships with the library, so a missing one fails fast with a null pointer
            // error.
            ScanConfig::class.java.getResourceAsStream("/gitleaks/gitleaks.toml")!!
                .use { it.readBytes().decodeToString() }
        }

        /** Parsed default config, cached after first use. */
        private val defaultConfig: ScanConfig by lazy { parse(DEFAULT_TOML) }

        // Every call returns the same cached instance; the TOML is parsed once.
        fun default(): ScanConfig = defaultConfig

        /** Parse TOML text, resolving `extend` references through [extends]. */
        fun parse(
            toml: String,
            path: String = "",
            extends: ExtendResolver = ExtendResolver.NONE,
        ): ScanConfig = TomlConfigReader(extends).read(toml, path, 0)

        // Relative extend paths resolve against workingDir; confineTo, when given, limits which
        // files may be read.
        fun load(
            file: Path,
            workingDir: Path = Path.of("").toAbsolutePath(),
            confineTo: Path? = null,
        ): ScanConfig = parse(Files.readString(file), file.toString(), ExtendResolver.files(workingDir, confineTo))
    }
}
