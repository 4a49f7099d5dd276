package com.altatix.gitleaks.codec

class Decoder {
    // Decoded values by encoded text, kept for the lifetime of this decoder.
    private val decodedCache = HashMap<String, String>()

    // Finds the encoded segments in [data], splices their decoded forms in, and returns
    // both the resulting text and the segments that were found.
    fun decode(data: String, predecessors: List<EncodedSegment>): Pair<String, List<EncodedSegment>> {
        val segments = findEncodedSegments(data, predecessors)
        if (segments.isEmpty()) return data to segments

        val result = buildString {
            // Segments must be sorted and non-overlapping, otherwise the append ranges run
            // backwards.
            var written = 0
            for (segment in segments) {
                append(data, written, segment.encoded.start)
                append(segment.decodedValue)
                written = segment.encoded.end
            }
            append(data, written, data.length)
        }
        return result to segments
    }

    private fun findEncodedSegments(data: String, predecessors: List<EncodedSegment>): List<EncodedSegment> {
        if (data.isEmpty()) return emptyList()

        // Running length difference between decoded and encoded text so far. For example, hex
        // "6162" at 4..8 decodes to "ab", giving a shift of -2, so a later match at 10 decodes at
        // 8.
        var decodedShift = 0
        val result = mutableListOf<EncodedSegment>()

        for (match in matches(data)) {
            val encodedValue = data.substring(match.span.start, match.span.end)
            val decodedValue = decodedCache.getOrPut(encodedValue) {
                match.codec.decode(encodedValue)
            }
            // Undecodable matches are left as-is and do not change the shift.
            if (decodedValue.isEmpty()) continue

            var encodings = match.codec.kind.bit
            var depth = 1
            if (predecessors.isNotEmpty()) {
                // One level deeper than the predecessors; inherits the encodings of
                // those it overlaps.
                depth = predecessors[0].depth + 1
                encodings = predecessors
                    .filter { match.span.overlaps(it.decoded) }
                    .fold(encodings) { acc, it -> acc or it.encodings }
            }

            result += EncodedSegment(
                predecessors,
                EncodedSegment.toOriginal(predecessors, match.span),
                encoded = match.span,
                decoded = Span(match.span.start + decodedShift, match.span.start + decodedShift + decodedValue.length),
                decodedValue = decodedValue,
                encodings = encodings,
                depth = depth,
            )

            decodedShift += decodedValue.length - encodedValue.length
        }
        return result
    }

    private fun matches(data: String): List<EncodingMatch> {
        val all = Codecs.PATTERN.findAllGroups(data).flatMap { match ->
            // Group k+1 captures a match of ALL[k].
            Codecs.ALL.mapIndexedNotNull { k, codec ->
                val start = match[2 * (k + 1)]
                if (start > -1) EncodingMatch(codec, Span(start, match[2 * (k + 1) + 1])) else null
            }
        }
        // A single match has no neighbour to lose to.
        if (all.size == 1) return all

        // Drop a match that overlaps a neighbour of higher precedence.
        return all.filterIndexed { i, m ->
            val previous = all.getOrNull(i - 1)
            val next = all.getOrNull(i + 1)
            // Only adjacent matches are compared, and on equal precedence both overlapping matches
            // are kept.
            !(previous != null && m.span.overlaps(previous.span) && previous.precedence > m.precedence ||
                next != null && m.span.overlaps(next.span) && next.precedence > m.precedence)
        }
    }
}
