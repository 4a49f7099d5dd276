package com.altatix.gitleaks

import kotlin.math.roundToLong

/**
 * A single secret detected by GitLeaks.
 */
public data class Finding(
  /** GitLeaks' rule id, e.g. `"aws-access-token"`. */
  val ruleId: String,
  /** Human description of the rule. */
  val description: String,
  /** Start line of the secret within the file. */
  val startLine: Int,
  /** End line of the secret within the file. */
  val endLine: Int,
  /** Start column of the secret within the file. */
  val startColumn: Int,
  /** End column of the secret within the file. */
  val endColumn: Int,
  /** The line containing the secret. */
  val line: String,
  /** The full match found by the regex, or a descriptor for file-only rules. */
  val match: String,
  /** The secret text (maybe only part of the `line`). */
  val secret: String,
  /** File path. */
  val file: String,
  /** Symlink file name, when the file is reached through a symlink. */
  val symlinkFile: String = "",
  /** Git commit SHA. Empty if no commit. */
  val commit: String = "",
  /** Entropy of the secret. */
  val entropy: Float = 0F,
  /** Commit author name. */
  val author: String = "",
  /** Commit author email. */
  val email: String = "",
  /** Commit author date. */
  val date: String = "",
  /** Commit message. */
  val message: String = "",
  /** Tags for the rule, e.g. `["key", "AWS"]`. */
  val tags: List<String> = emptyList(),
  /** Unique identifier for a finding. */
  val fingerprint: String = "",
  /** Findings of the rules this rule depends on. */
  val required: List<RequiredFinding> = emptyList(),
) {
  /** True for findings that represent an entire file match rather than an in-file regex match. */
  public val isFileMatch: Boolean
    get() = match.startsWith(FILE_DETECTED)

  /**
   * Returns a copy with the secret masked in [secret], [line] and [match].
   * A [percent] of 0 or less, or an empty [secret], leaves the finding as is; 100 or more replaces
   * the secret entirely.
   */
  public fun redacted(percent: Int): Finding {
    // Returning the same instance avoids a copy when no masking is requested, such as for a
    // negative percent, or when there is no secret to mask, as for a file-only finding.
    if (percent <= 0 || secret.isEmpty()) {
      return this
    }
    // The full secret is swapped for a fixed marker rather than masked, so nothing of it survives
    // at 100 or more.
    val masked = if (percent >= 100) "REDACTED" else mask(secret, percent)
    // Every occurrence of the secret in line and match is replaced, not just the first.
    return copy(
      line = line.replace(secret, masked),
      match = match.replace(secret, masked),
      secret = masked,
    )
  }

  public companion object {
    /** Prefix of the "match" of findings that just describe the file. */
    public const val FILE_DETECTED: String = "file detected: "

    /** Keeps the leading (100 - [percent])% of [secret] and appends "...". */
    internal fun mask(secret: String, percent: Int): String {
      // An empty secret gets no "..." suffix, since there is nothing to mask.
      if (secret.isEmpty()) {
        return secret
      }
      val p = percent.coerceIn(0, 100)
      // Rounds half away from zero, so a 3-char secret at 50% keeps 1.5 rounded = 2 chars, giving
      // "ab...". keep stays within 0..length because p is clamped first.
      val keep = (secret.length * (100 - p) / 100.0).roundToLong().toInt()
      return secret.substring(0, keep) + "..."
    }
  }
}
