package com.altatix.gitleaks.scan.steps

import com.altatix.gitleaks.Baseline
import com.altatix.gitleaks.Finding

/** Keep only findings the [baseline] reports as new, checked with the [redact] level. */
public class DropKnown(
    private val baseline: Baseline,
    private val redact: Int,
) : FindingStep {
    /**
     * Uses the same redact level as the Redact step so baseline comparison sees secrets in the
     * form they now hold.
     */
    override fun apply(findings: List<Finding>): List<Finding> = findings.filter { baseline.isNew(it, redact) }
}
