package com.altatix.gitleaks

/** How an allowlist's commit/path/regex/stopword checks combine: OR (any) or AND (every). */
public sealed class AllowlistCondition {
    /** Whether this allowlist allows the whole source (commit + path only). */
    internal abstract fun allowsSource(checks: AllowlistChecks): Boolean

    /** Whether this allowlist allows a specific finding (regex + stopword). */
    internal abstract fun allowsFinding(checks: AllowlistChecks): Boolean

    /**
     * OR and AND are the only two conditions, exposed as singletons.
     */
    public companion object {
        public val OR: AllowlistCondition = AnyCheck
        public val AND: AllowlistCondition = EveryCheck

        /** Read the condition literals `OR`/`||` and `AND`/`&&` (empty reads as OR); any other literal is unknown (null). */
        public fun parse(written: String): AllowlistCondition? =
            when (GoCase.upper(written)) {
                "OR", "||", "" -> OR
                "AND", "&&" -> AND
                else -> null
            }
    }
}
