package com.altatix.gitleaks.scan.steps

import com.altatix.gitleaks.Finding
import com.altatix.gitleaks.IgnoreList

/** Drop findings matched by the [ignore] list. */
public class DropIgnored(
    private val ignore: IgnoreList,
) : FindingStep {
    /**
     * Order is preserved; an empty input gives an empty list.
     */
    override fun apply(findings: List<Finding>): List<Finding> = findings.filterNot(ignore::ignores)
}
