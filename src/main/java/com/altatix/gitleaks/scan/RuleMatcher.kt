/*
 * Produces findings for one rule over one pass of text. match applies the rule-level gates in
 * order (skip-report, source allowlist, path, size limit), then runs the regex once and hands each
 * hit to textFinding. textFinding maps the hit back to raw-text coordinates, then filters it on
 * the inline marker, the secret extraction, the entropy threshold and the allowlists. For rules
 * with required co-rules, match calls itself on a copy of the fragment that is flagged inherited,
 * and CompositeRules.attach merges the two result sets.
 */
package com.altatix.gitleaks.scan

import com.altatix.gitleaks.CommitInfo
import com.altatix.gitleaks.Finding
import com.altatix.gitleaks.Fragment
import com.altatix.gitleaks.GoRegex
import com.altatix.gitleaks.Rule
import com.altatix.gitleaks.ScanConfig
import com.altatix.gitleaks.ScanOptions
import com.altatix.gitleaks.codec.EncodedSegment
import kotlin.math.max

/**
 * Matches one rule against one decode pass (raw or decoded). For every regex hit: extracts the secret value, filters
 * on entropy / `gitleaks:allow` / allowlists, remaps decoded-region coordinates back to the source line:col span,
 * and assembles a [Finding] carrying the commit metadata. When the rule declares `required` co-rules, their findings
 * on the same fragment are attached to the primary findings.
 */
internal class RuleMatcher(private val config: ScanConfig, private val options: ScanOptions) {
    fun match(fragment: Fragment, pass: DecodePass, rule: Rule): List<Finding> {
        // skipReport rules yield nothing unless the fragment is flagged inheritedFromFinding, as
        // the copy built below for required co-rules is.
        if (rule.skipReport && !fragment.inheritedFromFinding) return emptyList()
        if (rule.allowlists.any { it.allowsSource(fragment) }) return emptyList()
        val rulePath = rule.path
        if (rulePath != null) {
            val pathMatched = rulePath.containsMatchIn(fragment.filePath) ||
                (fragment.windowsFilePath.isNotEmpty() && rulePath.containsMatchIn(fragment.windowsFilePath))
            // A rule with a path but no regex reports one file-level finding, and only on the raw
            // pass. On decoded passes it reaches the null-regex return below, so the file is not
            // reported again.
            if (rule.regex == null && pass.isRaw) return if (pathMatched) listOf(fileFinding(fragment, rule)) else emptyList()
            if (!pathMatched) return emptyList()
        }
        val regex = rule.regex ?: return emptyList()
        // Integer division of the UTF-8 size: with a limit of 2, a 2.9 MB text gives 2 and is
        // scanned, while 3.1 MB gives 3 and is skipped. A limit of 0 or less disables the check.
        if (options.maxTargetMegabytes > 0 && Utf8.length(pass.text) / 1_000_000 > options.maxTargetMegabytes) return emptyList()
        val matches = regex.findAll(pass.text)
        if (matches.isEmpty()) return emptyList()
        // Newline offsets come from fragment.raw, not pass.text, because decoded spans are mapped
        // back onto the raw text. They are computed once and shared by every hit.
        val newlines = newlines(fragment.raw)
        val findings = matches.mapNotNull { textFinding(fragment, pass, rule, regex, it, newlines) }
        // The inherited copy never resolves required rules itself, which stops the recursion after
        // one level.
        if (fragment.inheritedFromFinding || rule.required.isEmpty() || findings.isEmpty()) return findings
        val inherited = fragment.copy(inheritedFromFinding = true)
        // Required ids missing from rulesById are dropped. Each remaining co-rule is matched
        // against the same pass.
        val reqFindings = rule.required.mapNotNull { req -> config.rulesById[req.ruleId]?.let { req.ruleId to match(inherited, pass, it) } }.toMap()
        return CompositeRules.attach(rule, findings, reqFindings)
    }

    private fun textFinding(
        fragment: Fragment, pass: DecodePass, rule: Rule, regex: GoRegex, found: IntArray, newlines: IntArray,
    ): Finding? {
        var span = found
        val matchText = pass.text.substring(span[0], span[1]).trim('\n')
        var metaTags: List<String> = emptyList()
        var currentLine = ""
        if (!pass.isRaw) {
            // Decoded matches only count when they overlap an encoded segment; map them back onto the source.
            val overlapping = EncodedSegment.overlapping(pass.segments, span[0], span[1])
            if (overlapping.isEmpty()) return null
            span = EncodedSegment.adjustMatch(overlapping, span)
            metaTags = EncodedSegment.tags(overlapping)
            currentLine = EncodedSegment.currentLine(overlapping, pass.text)
        } else {
            // The raw span end is recomputed from the trimmed text, so a hit "abc\n" at 10..14
            // becomes 10..13.
            span = intArrayOf(span[0], span[0] + matchText.length)
        }
        val loc = Location.of(newlines, fragment.raw, span[0], span[1])
        val endIdx = max(loc.endLineIndex, span[1])
        // The reported line runs from the start of the match's first line to the later of line end
        // and match end, clipped to raw's length.
        val line = fragment.raw.substring(loc.startLineIndex, minOf(endIdx, fragment.raw.length))
        if (!options.ignoreGitleaksAllow && line.contains(ALLOW_SIGNATURE)) return null
        // Raw passes use the source line for allowlist checks; decoded passes keep the decoded
        // line built from the overlapping segments.
        if (currentLine.isEmpty()) currentLine = line
        val secret = secretOf(regex, rule, matchText) ?: return null
        val entropy = Entropy.shannon(secret)
        // A threshold of 0 disables the filter; otherwise the entropy must be strictly above it.
        // For example, "abcd" scores 2.0 bits and is dropped by a threshold of 3.0.
        if (rule.entropy != 0.0 && entropy <= rule.entropy) return null
        val finding = withCommit(Finding(
            ruleId = rule.id, description = rule.description,
            startLine = fragment.startLine + loc.startLine, endLine = fragment.startLine + loc.endLine,
            startColumn = loc.startColumn, endColumn = loc.endColumn,
            line = line, match = matchText, secret = secret,
            file = fragment.filePath,
            symlinkFile = fragment.symlinkFile, commit = fragment.commitSha,
            entropy = entropy.toFloat(), tags = rule.tags + metaTags,
        ), fragment.commitInfo)
        // Global allowlists are checked before the rule's own, and a match in either discards the
        // finding.
        if (config.allowlists.any { it.allowsFinding(finding, fragment, currentLine) }) return null
        if (rule.allowlists.any { it.allowsFinding(finding, fragment, currentLine) }) return null
        return finding
    }

    /** The configured secret group, else the first non-empty capture group, else the whole match. */
    private fun secretOf(regex: GoRegex, rule: Rule, match: String): String? {
        val groups = regex.groups(match)
        // groups runs the regex again on the match text, and index 0 is the whole match. Without
        // capture groups the whole match is the secret. E.g. groups [key=abc, key, abc] with
        // secretGroup 0 give key.
        if (groups == null || groups.size < 2) return match
        // An out-of-range configured group yields null, which drops the hit.
        if (rule.secretGroup > 0) return if (rule.secretGroup < groups.size) groups[rule.secretGroup.toInt()] else null
        return groups.drop(1).firstOrNull { it.isNotEmpty() } ?: match
    }

    /** A bare file hit (rule with only a path): it becomes a finding directly. */
    private fun fileFinding(fragment: Fragment, rule: Rule) = withCommit(
        Finding(ruleId = rule.id, description = rule.description, startLine = 0, endLine = 0, startColumn = 0, endColumn = 0,
            line = "", match = "${Finding.FILE_DETECTED}${fragment.filePath}", secret = "", file = fragment.filePath,
            symlinkFile = fragment.symlinkFile, commit = fragment.commitSha,
            tags = rule.tags),
        fragment.commitInfo,
    )

    /**
     * Author, email, date and message are copied in only when commit info exists; otherwise the
     * finding is returned unchanged.
     */
    private fun withCommit(f: Finding, info: CommitInfo?): Finding = info?.let {
        f.copy(author = it.authorName, email = it.authorEmail, date = it.date, message = it.message)
    } ?: f

    /** Index of every `\n` in [raw]. */
    private fun newlines(raw: String): IntArray {
        // Two passes size the array exactly, and the offsets come out ascending, which Location.of
        // relies on.
        var count = 0
        for (c in raw) {
            if (c == '\n') count++
        }
        val out = IntArray(count)
        var i = 0
        for (idx in raw.indices) {
            if (raw[idx] == '\n') out[i++] = idx
        }
        return out
    }

    companion object {
        /**
         * Matched case-sensitively, anywhere on the reported line.
         */
        const val ALLOW_SIGNATURE = "gitleaks:allow"
    }
}
