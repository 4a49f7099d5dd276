package com.altatix.gitleaks

/**
 * A single gitleaks detection rule.
 *
 * A rule needs at least one of [regex] (file content) or [path] (file paths).
 */
data class Rule(
    val id: String,
    val description: String = "",
    /** Content regex. Null for path-only rules. */
    val regex: GoRegex? = null,
    /** Path regex. */
    val path: GoRegex? = null,
    /** Match group carrying the secret; may not exceed the regex's group count. */
    val secretGroup: Long = 0,
    val entropy: Double = 0.0,
    val keywords: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    val allowlists: List<Allowlist> = emptyList(),
    val required: List<RequiredRule> = emptyList(),
    val skipReport: Boolean = false,
) {
    /** Throws [InvalidConfigException] if the rule has no id, no regex and no path, or a bad secret group. */
    fun validate() {
        // A blank id cannot name the rule, so the message carries whatever else is set to help
        // find it in the file.
        if (id.isBlank()) {
            val context = buildString {
                if (description.isNotEmpty()) append(", description: $description")
                if (regex != null) append(", regex: $regex")
                if (path != null) append(", path: $path")
            }
            throw InvalidConfigException("rule |id| is missing or empty$context")
        }
        // Without either regex there is nothing to test content or paths against, so the rule
        // could never match.
        if (regex == null && path == null) {
            throw InvalidConfigException(
                "$id: both |regex| and |path| are empty, this rule will have no effect",
            )
        }
        // Group 0 is the whole match, so any value from 0 up to groupCount is accepted; with 2
        // groups, 3 fails.
        if (regex != null && secretGroup > regex.groupCount) {
            throw InvalidConfigException(
                "$id: invalid regex secret group $secretGroup, " +
                    "max regex secret group ${regex.groupCount}",
            )
        }
    }
}
