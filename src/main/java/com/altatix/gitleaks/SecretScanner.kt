package com.altatix.gitleaks

import com.altatix.gitleaks.scan.RuleScanner

/**
 * The detector: submit content, get [Finding]s back.
 */
interface SecretScanner {
    /** Synchronously scans one fragment of content. */
    fun scan(fragment: Fragment, cancelled: () -> Boolean = { false }): List<Finding>

    /** Scans [text] as a single fragment at [path], without document context. */
    fun scan(text: String, path: String = ""): List<Finding> =
        scan(Fragment(text, path))

    val config: ScanConfig

    val options: ScanOptions

    companion object {
        // Built lazily and shared, so the default ruleset is compiled only once.
        private val defaultScanner: RuleScanner by lazy {
            RuleScanner(ScanConfig.default(), ScanOptions())
        }

        /** The shared scanner with the default config and default options. */
        fun default(): SecretScanner = defaultScanner

        /**
         * Returns the shared default scanner when both [config] and [options] are the
         * defaults, otherwise a new scanner for them.
         */
        operator fun invoke(
            config: ScanConfig = ScanConfig.default(),
            options: ScanOptions = ScanOptions(),
        ): SecretScanner =
            if (config === ScanConfig.default() && options == ScanOptions()) {
                // The config is compared by identity and the options by value, so a config equal
                // to the default but built separately still gets its own scanner.
                defaultScanner
            } else {
                // Each call outside the default case builds a fresh scanner, which compiles its
                // ruleset again.
                RuleScanner(config, options)
            }
    }
}
