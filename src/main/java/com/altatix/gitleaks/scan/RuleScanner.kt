package com.altatix.gitleaks.scan

import com.altatix.gitleaks.Finding
import com.altatix.gitleaks.Fragment
import com.altatix.gitleaks.GoCase
import com.altatix.gitleaks.Rule
import com.altatix.gitleaks.ScanConfig
import com.altatix.gitleaks.ScanOptions
import com.altatix.gitleaks.SecretScanner
import com.altatix.gitleaks.scan.steps.FindingStep
import com.altatix.gitleaks.scan.steps.FindingSteps

/**
 * Default [SecretScanner]: runs all rules over a fragment (across its decoded passes)
 * and post-processes the findings with the configured [FindingStep]s.
 */
public class RuleScanner(
    override val config: ScanConfig,
    override val options: ScanOptions,
) : SecretScanner {
    private val prefilter = KeywordFilter(config.keywords)
    private val matcher = RuleMatcher(config, options)
    private val steps: List<FindingStep> = FindingSteps.of(options)

    override fun scan(
        fragment: Fragment,
        cancelled: () -> Boolean,
    ): List<Finding> {
        // An empty fragment with no path yields nothing, as does any fragment whose path is the
        // config file or the baseline file.
        if (skips(fragment)) return emptyList()
        val out = ArrayList<Finding>()
        outer@ for (view in DecodePasses.of(fragment.raw, options.maxDecodeDepth)) {
            // Lowercase-presence set computed once per pass, reused by every rule's keyword gate.
            val present = prefilter.present(GoCase.lower(view.text))
            for (rule in config.rules) {
                // Cancellation stops the whole scan, not just the current pass.
                if (cancelled()) break@outer
                // A rule with no keywords is never gated; otherwise at least one of its keywords
                // must appear in the lowercased pass text.
                if (rule.keywords.isNotEmpty() && rule.keywords.none { it in present }) continue
                out.addAll(matcher.match(fragment, view, rule))
            }
        }
        // Steps run in list order over a snapshot of all passes' findings, so duplicates across
        // passes reach the steps together.
        return steps.fold(out.toList()) { fs, s -> s.apply(fs) }
    }

    /** Scan only [rule] over the raw text, without decoding or post-processing. */
    internal fun scanRule(
        fragment: Fragment,
        rule: Rule,
    ): List<Finding> = matcher.match(fragment, DecodePass(fragment.raw, emptyList()), rule)

    /** Global path/content allowlists — drop the whole fragment. */
    private fun skips(fragment: Fragment): Boolean {
        if (fragment.raw.isEmpty() && fragment.filePath.isEmpty()) return true
        if (fragment.filePath.isNotEmpty()) {
            if (fragment.filePath == config.path) return true
            // An empty baselinePath means no baseline file, so it never matches.
            if (options.baselinePath.isNotEmpty() && fragment.filePath == options.baselinePath) return true
        }
        return config.allowlists.any { it.allowsSource(fragment) }
    }

}
