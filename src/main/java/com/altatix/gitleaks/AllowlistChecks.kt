package com.altatix.gitleaks

/**
 * Lazily evaluated allowlist checks, so a condition only computes the checks it actually needs.
 *
 * [commit] and [path] are source-level; [regex] and [stopWord] need a [finding] and are false without one. [line]
 * feeds the line regex target.
 */
public class AllowlistChecks(
    public val allowlist: Allowlist,
    private val fragment: Fragment,
    private val finding: Finding? = null,
    private val line: String = "",
) {
    /**
     * Each check runs at most once per instance and only if the condition reads it.
     */
    public val commit: Boolean by lazy { allowlist.commitAllowed(fragment.commitSha) }

    /**
     * The Windows form of the path is tried only when it is non-empty and the normal path did not
     * match.
     */
    public val path: Boolean by lazy {
        allowlist.pathAllowed(fragment.filePath) ||
            (fragment.windowsFilePath.isNotEmpty() && allowlist.pathAllowed(fragment.windowsFilePath))
    }

    /**
     * Without a finding this stays false, so source-level evaluation never reaches the regex
     * target.
     */
    public val regex: Boolean by lazy {
        finding != null && allowlist.regexAllowed(allowlist.regexTarget.select(finding, line))
    }

    public val stopWord: Boolean by lazy {
        finding != null && allowlist.stopWordIn(finding.secret) != null
    }
}
