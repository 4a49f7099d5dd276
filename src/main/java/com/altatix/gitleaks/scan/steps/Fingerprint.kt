package com.altatix.gitleaks.scan.steps

import com.altatix.gitleaks.Finding
import com.altatix.gitleaks.IgnoreList

/**
 * Set each finding's fingerprint to its global ignore key, prefixed with `commit:` when
 * the finding carries a commit.
 */
public object Fingerprint : FindingStep {
    /**
     * Runs after redaction, so the key is built from the finding as redacted.
     */
    override fun apply(findings: List<Finding>): List<Finding> =
        findings.map { f ->
            val global = IgnoreList.global(f)
            // A finding without a commit keeps the bare global key, e.g. "abc:key" versus "key".
            val fp = if (f.commit.isNotEmpty()) "${f.commit}:$global" else global
            f.copy(fingerprint = fp)
        }
}
