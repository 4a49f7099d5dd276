package com.altatix.gitleaks.scan

import com.altatix.gitleaks.Finding
import com.altatix.gitleaks.RequiredFinding
import com.altatix.gitleaks.RequiredRule
import com.altatix.gitleaks.Rule
import kotlin.math.abs

/**
 * Composite-rule assembly. A rule listing required companions only keeps a primary finding when
 * every required rule has a match within that rule's line and column distance of the primary;
 * the nearby companions are attached to the kept finding.
 */
internal object CompositeRules {

    /**
     * A primary finding with no companions at all is dropped, and so is one where even one
     * required rule has no nearby match.
     */
    fun attach(rule: Rule, primary: List<Finding>, found: Map<String, List<Finding>>): List<Finding> =
        primary.mapNotNull { p ->
            val near = rule.required.flatMap { r ->
                (found[r.ruleId] ?: emptyList()).filter { within(p, it, r) }.map { it.required() }
            }
            // The near list can hold several matches per rule, and all of them get attached.
            val satisfied = near.isNotEmpty() && rule.required.all { r -> near.any { it.ruleId == r.ruleId } }
            if (satisfied) p.copy(required = p.required + near) else null
        }

    private fun within(primary: Finding, required: Finding, rule: RequiredRule): Boolean {
        // An unset distance means no limit on that axis, so a rule with neither set accepts a
        // companion anywhere.
        rule.withinLines?.let { if (abs(primary.startLine - required.startLine) > it) return false }
        rule.withinColumns?.let { if (abs(primary.startColumn - required.startColumn) > it) return false }
        return true
    }

    /** A companion's record as attached to the primary finding. */
    private fun Finding.required(): RequiredFinding = RequiredFinding(
        ruleId, startLine, endLine, startColumn, endColumn, line, match, secret,
    )
}
