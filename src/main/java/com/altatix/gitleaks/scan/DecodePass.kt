package com.altatix.gitleaks.scan

import com.altatix.gitleaks.codec.EncodedSegment

/**
 * One decode depth: the (possibly decoded) text and the segments produced so far.
 */
internal class DecodePass(val text: String, val segments: List<EncodedSegment>) {
    /**
     * Depth 0 is the only pass with no segments, because later passes are yielded only when
     * decoding produced some.
     */
    val isRaw: Boolean get() = segments.isEmpty()
}
