package com.altatix.gitleaks

/** What part of a line a regex allow-list matches against. */
sealed interface RegexTarget {
  /** The text this target hands to the regex, for [finding] found on [line]. */
  fun select(finding: Finding, line: String): String

  /**
   * An empty target defaults to the secret, so a config that omits it matches against the secret
   * alone.
   */
  companion object {
    /** Parses [written]; "" and "secret" give [SECRET], unknown values give null. */
    fun parse(written: String): RegexTarget? =
      when (written) {
        "secret", "" -> SECRET
        "line" -> LINE
        "match" -> MATCH
        else -> null
      }

    /**
     * Aliases for the singleton objects, so callers compare and switch on these constants.
     */
    val SECRET: RegexTarget = SecretTarget
    val MATCH: RegexTarget = MatchTarget
    val LINE: RegexTarget = LineTarget
  }
}
