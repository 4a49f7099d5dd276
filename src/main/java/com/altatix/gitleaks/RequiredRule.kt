package com.altatix.gitleaks

/** A rule that must also match nearby for this rule's match to fire. */
data class RequiredRule(
    val ruleId: String,
    val withinLines: Int? = null,
    val withinColumns: Int? = null,
)
