package com.altatix.gitleaks

import java.nio.file.Files
import java.nio.file.Path

/** Fingerprints of findings to skip. */
public class IgnoreList(val fingerprints: Set<String>) {
  /** Whether [finding] is suppressed by this list. */
  fun ignores(finding: Finding): Boolean =
    global(finding) in fingerprints ||
      (finding.commit.isNotEmpty() && finding.fingerprint in fingerprints)

  /**
   * A global `file:ruleID:line` entry matches any commit; a full fingerprint is consulted only
   * when the finding has a commit.
   */
  public companion object {
    /** Nothing to ignore — never suppresses a finding. */
    public val NONE: IgnoreList = IgnoreList(emptySet())

    /**
     * Parses an ignore file: one fingerprint per line, trimmed, with blank lines and `#` comments
     * skipped.
     *
     * A three-part `file:ruleID:line` entry has `\` normalised to `/` in part 0, a four-part
     * `commit:file:ruleID:line` entry in part 1. Any other line is kept as written.
     */
    public fun parse(text: String): IgnoreList =
      IgnoreList(
        text
          .lineSequence()
          .map(String::trim)
          .filter { it.isNotEmpty() && !it.startsWith("#") }
          .map { line ->
            val parts = line.split(":").toMutableList()
            // Only the file part is normalised: index 0 for `file:ruleID:line`, index 1 for
            // `commit:file:ruleID:line`, so Windows paths match finding fingerprints.
            when (parts.size) {
              3 -> parts[0] = parts[0].replace('\\', '/')
              4 -> parts[1] = parts[1].replace('\\', '/')
            }
            // Lines with other part counts rejoin unchanged, so a path holding extra colons is
            // kept as written.
            parts.joinToString(":")
          }
          .toSet()
      )

    /** Reads and [parse]s the ignore file at [file]. */
    public fun load(file: Path): IgnoreList = parse(Files.readString(file))

    /** A finding's fingerprint in global form: `file:ruleID:line`. */
    internal fun global(finding: Finding): String =
      "${finding.file}:${finding.ruleId}:${finding.startLine}"
  }
}
