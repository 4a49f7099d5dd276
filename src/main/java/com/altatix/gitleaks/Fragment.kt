package com.altatix.gitleaks

/** A piece of content handed off to the detector for scanning. */
public data class Fragment(
  /** The raw content to search for secrets. */
  val raw: String,
  val filePath: String = "",
  val windowsFilePath: String = "",
  val symlinkFile: String = "",
  val commitSha: String = "",
  /** The line number that [raw] starts on. */
  val startLine: Int = 0,
  val commitInfo: CommitInfo? = null,
  /** Internal flag marking fragments inherited from a finding. */
  internal val inheritedFromFinding: Boolean = false,
)
