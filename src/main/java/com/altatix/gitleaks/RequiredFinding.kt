package com.altatix.gitleaks

/** A finding's rule, position and matched text. */
data class RequiredFinding(
  val ruleId: String,
  val startLine: Int,
  val endLine: Int,
  val startColumn: Int,
  val endColumn: Int,
  val line: String,
  val match: String,
  val secret: String,
)
