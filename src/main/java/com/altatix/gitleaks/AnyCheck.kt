/*
 * Implements the OR condition: a source or finding is allowed when either check passes.
 */
package com.altatix.gitleaks

internal object AnyCheck : AllowlistCondition() {
    /**
     * Short-circuiting skips the lazy path check once the commit matches.
     */
    override fun allowsSource(checks: AllowlistChecks): Boolean = checks.commit || checks.path

    override fun allowsFinding(checks: AllowlistChecks): Boolean = checks.regex || checks.stopWord

    override fun toString(): String = "OR"
}
