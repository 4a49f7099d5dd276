package com.altatix.gitleaks.codec

import kotlin.math.min

/**
 * One decoded region in the chain, kept together with everything needed to decide whether a
 * rule's secret group came from (part of) this region.
 *
 * @param predecessors the earlier segments this segment was decoded within; walked by
 *   [toOriginal] to map spans back to the input.
 * @param original where the encoded form sits in the input.
 * @param encoded where the text that decoded to [decodedValue] sits within the decoded
 *   [original].
 * @param decoded where [decodedValue] sits in the current, iteratively decoded text.
 * @param decodedValue the decoded text.
 * @param encodings the encodings applied, as [EncodingKind] bits.
 * @param depth how many times this segment was itself decoded.
 */
class EncodedSegment(
    val predecessors: List<EncodedSegment>,
    val original: Span,
    val encoded: Span,
    val decoded: Span,
    val decodedValue: String,
    val encodings: Int,
    val depth: Int,
) {
    companion object {
        /** The `decoded:` / `decode-depth:` tags to attach to a finding (none without a chain). */
        fun tags(segments: List<EncodedSegment>): List<String> {
            if (segments.isEmpty()) return emptyList()
            // Bits are OR-ed so a chain mixing, say, hex (4) and base64 (8) yields 12 and gets
            // both labels once each.
            val encodings = segments.fold(0) { bits, segment -> bits or segment.encodings }
            // The depth tag takes the first segment's depth, so segment order decides which depth
            // is reported.
            return EncodingKind.of(encodings).map { "decoded:${it.label}" } +
                "decode-depth:${segments.first().depth}"
        }

        /**
         * The line the chain occurred on, taken from the iteratively decoded text
         * so it reflects what the primary decoder saw, not what was originally written.
         */
        fun currentLine(segments: List<EncodedSegment>, currentRaw: String): String {
            if (segments.isEmpty()) return currentRaw
            var start = 0
            var end = currentRaw.length
            // One span covering every segment: [3,10] merged with [20,25] gives [3,25].
            val span = segments.fold(segments.first().decoded) { acc, s -> acc.merge(s.decoded) }
            // Clamp the start: the decoded span can sit beyond the end of the text, so anchor
            // the backward scan at the last in-range index.
            for (i in min(span.start, currentRaw.length - 1) downTo 0) {
                if (currentRaw[i] == '\n') {
                    start = i
                    break
                }
            }
            // Scans forward from the span end; an end beyond the text skips the loop and keeps the
            // full length.
            for (i in span.end until end) {
                if (currentRaw[i] == '\n') {
                    end = i
                    break
                }
            }
            // A line found by the backward scan starts at its newline, so that character is
            // included.
            return currentRaw.substring(start, end)
        }

        /** Re-base a match found in the iterated buffer onto the original text. */
        fun adjustMatch(segments: List<EncodedSegment>, match: IntArray): IntArray {
            if (segments.isEmpty()) return match
            // Only the first two entries are read and rebuilt; any further group offsets in the
            // match are dropped.
            val original = toOriginal(segments, Span(match[0], match[1]))
            return intArrayOf(original.start, original.end)
        }

        /** The segments whose decoded spans overlap `[start, end)`. */
        fun overlapping(segments: List<EncodedSegment>, start: Int, end: Int): List<EncodedSegment> {
            val span = Span(start, end)
            return segments.filter { it.decoded.overlaps(span) }
        }

        /**
         * Map a span in the current bytes back to the original text by walking
         * the predecessor chain.
         *
         * A predecessor that fully contains the span answers directly with its original span.
         * Otherwise the shifted encoded spans of all overlapping predecessors are merged and
         * mapped one step further down the chain.
         */
        @Suppress("LoopWithTooManyJumpStatements")
        fun toOriginal(predecessors: List<EncodedSegment>, decoded: Span): Span {
            if (predecessors.isEmpty()) return decoded
            var encoded = Span(0, 0)
            for (predecessor in predecessors) {
                if (predecessor.decoded.overlaps(decoded)) {
                    if (predecessor.decoded.contains(decoded)) {
                        // Full containment answers with the whole encoded region, not the exact
                        // sub-span.
                        return predecessor.original
                    }
                    val overflow = predecessor.decoded.overflow(decoded)
                    // An end of 0 marks "nothing merged yet"; overflow widens the encoded span by
                    // how far the match ran past this segment.
                    encoded = if (encoded.end == 0) predecessor.encoded.add(overflow) else encoded.merge(predecessor.encoded.add(overflow))
                }
            }
            // No predecessor overlapped, so the span is returned unchanged.
            if (encoded.end == 0) return decoded // decoded is already an original span
            // Recurses through the first predecessor's chain only, assuming all predecessors share
            // it.
            return toOriginal(predecessors.first().predecessors, encoded)
        }
    }
}
