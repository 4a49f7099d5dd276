package com.altatix.gitleaks.scan

import com.altatix.gitleaks.codec.Decoder

/**
 * The decode chain as a lazy Sequence: the raw pass (depth 0) always comes first; each further
 * depth decodes the previous pass, and the chain stops silently when a pass yields no segments.
 */
internal object DecodePasses {

    fun of(raw: String, maxDepth: Int): Sequence<DecodePass> = sequence {
        var pass = DecodePass(raw, emptyList())
        yield(pass) // depth 0: scan the raw text first
        // One decoder is shared by every depth in the chain.
        val decoder = Decoder()
        for (i in 0 until maxDepth) {
            val (text, segments) = decoder.decode(pass.text, pass.segments)
            // The chain ends early once a pass finds nothing left to decode, so fewer than
            // maxDepth + 1 passes may come out. A maxDepth of zero yields the raw pass alone.
            if (segments.isEmpty()) return@sequence
            pass = DecodePass(text, segments)
            yield(pass)
        }
    }
}
