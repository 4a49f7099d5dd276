package com.altatix.gitleaks

/** Selects the finding's whole regex match. */
object MatchTarget : RegexTarget {
  /**
   * Uses the rule's full match, which may include text around the captured secret.
   */
  override fun select(finding: Finding, line: String): String = finding.match

  override fun toString(): String = "match"
}
