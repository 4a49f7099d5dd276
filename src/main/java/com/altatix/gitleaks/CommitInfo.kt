package com.altatix.gitleaks

/** The commit and author a finding turned up in. Every field may be blank. */
data class CommitInfo(
    val authorName: String = "",
    val authorEmail: String = "",
    val date: String = "",
    val message: String = "",
)
