package com.altatix.gitleaks.codec

/** One encoded match found by a [Codec], ordered by its codec's precedence. */
class EncodingMatch(val codec: Codec, val span: Span) {
    /**
     * Computed on every read from the codec's ranking, never cached.
     */
    val precedence: Int get() = Codecs.precedence(codec)
}
