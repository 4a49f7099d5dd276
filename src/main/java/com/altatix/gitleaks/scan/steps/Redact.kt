package com.altatix.gitleaks.scan.steps

import com.altatix.gitleaks.Finding

/** Apply [Finding.redacted] with [percent] to every finding. */
public class Redact(
    private val percent: Int,
) : FindingStep {
    /**
     * Applied only when the percent is positive, per FindingSteps.
     */
    override fun apply(findings: List<Finding>): List<Finding> = findings.map { it.redacted(percent) }
}
