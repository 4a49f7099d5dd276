package com.altatix.gitleaks

/** Selects the whole line. */
object LineTarget : RegexTarget {
  /**
   * Hands the regex the whole source line, so an allow-list can match text around the secret.
   */
  override fun select(finding: Finding, line: String): String = line

  override fun toString(): String = "line"
}
