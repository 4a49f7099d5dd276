package com.altatix.gitleaks.scan.steps

import com.altatix.gitleaks.Finding
import com.altatix.gitleaks.GoCase

/**
 * Drop a generic-rule finding when a different, non-generic rule matched on the same
 * line and commit with a secret that contains the generic finding's secret.
 */
public object PreferSpecific : FindingStep {
    /**
     * Compares against the full input list, so a finding already dropped can still cause others to
     * drop; two generic findings never drop each other.
     */
    override fun apply(findings: List<Finding>): List<Finding> =
        findings.filter { f ->
            !generic(f) ||
                findings.none { o ->
                    f.startLine == o.startLine &&
                        f.commit == o.commit &&
                        f.ruleId != o.ruleId &&
                        o.secret.contains(f.secret) &&
                        !generic(o)
                }
        }

    /**
     * Any rule id containing "generic" in any case counts, e.g. "Generic-API-Key".
     */
    private fun generic(f: Finding): Boolean = GoCase.lower(f.ruleId).contains("generic")
}
