package com.altatix.gitleaks

/**
 * Flags that alter scan behaviour and the reported output.
 *
 * - [maxDecodeDepth]
 *     recursive decoding (default `5`).
 *
 * - [ignoreGitleaksAllow]
 *     when `true`, `gitleaks:allow` comments are ignored.
 */
data class ScanOptions(
    val maxDecodeDepth: Int = 5,
    val maxTargetMegabytes: Int = 0,
    val ignoreGitleaksAllow: Boolean = false,
    val redact: Int = 0,
    val ignore: IgnoreList = IgnoreList.NONE,
    val baseline: Baseline? = null,
    val baselinePath: String = "",
)
