package com.altatix.gitleaks.scan.steps

import com.altatix.gitleaks.IgnoreList
import com.altatix.gitleaks.ScanOptions

/**
 * The default post-processing pipeline, in order: [PreferSpecific], then redaction when
 * [redact][com.altatix.gitleaks.ScanOptions.redact] is positive, then the global [Fingerprint],
 * then ignore-list filtering when an ignore list is set, then baseline filtering when a
 * [baseline][com.altatix.gitleaks.ScanOptions.baseline] is configured.
 */
public object FindingSteps {
    public fun of(options: ScanOptions): List<FindingStep> =
        buildList {
            add(PreferSpecific)
            // Redaction precedes Fingerprint and the filters, so those see redacted secrets.
            if (options.redact > 0) add(Redact(options.redact))
            add(Fingerprint)
            // IgnoreList.NONE means no ignore list, so the step is omitted.
            if (options.ignore !== IgnoreList.NONE) add(DropIgnored(options.ignore))
            options.baseline?.let { add(DropKnown(it, options.redact)) }
        }
}
