package com.altatix.gitleaks

/** Unicode case converters that work one code point at a time. */
object GoCase {
  /** Lower-cases [s], mapped one code point at a time. */
  fun lower(s: String): String = map(s, Character::toLowerCase)

  /** Upper-cases [s], mapped one code point at a time. */
  fun upper(s: String): String = map(s, Character::toUpperCase)

  /**
   * Going by code point keeps a surrogate pair together, so a supplementary letter is mapped as
   * one character, not as two halves.
   */
  private fun map(s: String, each: (Int) -> Int): String {
    val out = StringBuilder(s.length)
    s.codePoints().forEach { out.appendCodePoint(each(it)) }
    return out.toString()
  }
}
