package com.altatix.gitleaks

/**
 * All conditions must match.
 */
object EveryCheck : AllowlistCondition() {
    // A source can only be allowed when the allowlist has no regex or stop-word conditions.
    override fun allowsSource(checks: AllowlistChecks): Boolean =
        checks.allowlist.regexes.isEmpty() && checks.allowlist.stopWords.isEmpty() &&
            (checks.allowlist.commits.isEmpty() || checks.commit) &&
            (checks.allowlist.paths.isEmpty() || checks.path)

    /**
     * An empty condition list counts as matched, so an allowlist with no conditions allows every
     * finding.
     */
    override fun allowsFinding(checks: AllowlistChecks): Boolean =
        (checks.allowlist.commits.isEmpty() || checks.commit) &&
            (checks.allowlist.paths.isEmpty() || checks.path) &&
            (checks.allowlist.regexes.isEmpty() || checks.regex) &&
            (checks.allowlist.stopWords.isEmpty() || checks.stopWord)

    /**
     * This label is what the allowlist shows when it is printed.
     */
    override fun toString(): String = "AND"
}
