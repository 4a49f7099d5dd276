package com.altatix.gitleaks.scan.steps

import com.altatix.gitleaks.Finding

/**
 * One pass of finding post-processing. Each step takes the findings produced by the
 * earlier ones and returns its result; [FindingSteps] builds the default order.
 */
public fun interface FindingStep {
    /**
     * Implementations return a new list and leave the input unchanged so steps can be chained with
     * fold.
     */
    public fun apply(findings: List<Finding>): List<Finding>
}
