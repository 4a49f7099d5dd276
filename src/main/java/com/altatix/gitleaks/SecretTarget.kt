package com.altatix.gitleaks

/**
 * Selects the finding's secret as the regex target.
 */
object SecretTarget : RegexTarget {
    /**
     * The line is not consulted; only the finding's secret is returned.
     */
    override fun select(finding: Finding, line: String): String = finding.secret

    override fun toString(): String = "secret"
}
