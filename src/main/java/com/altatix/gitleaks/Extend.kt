package com.altatix.gitleaks

/** A config to build on. */
data class Extend(
    val path: String = "",
    val url: String = "",
    val useDefault: Boolean = false,
    val disabledRules: List<String> = emptyList(),
)
