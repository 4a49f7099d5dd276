package com.altatix.gitleaks.codec

/**
 * One decodable encoding: the regular expression that recognises the encoded segments,
 * and the decoder for a single segment.
 */
interface Codec {
    /**
     * Wrapped in one capturing group of the master pattern, so it must add no capturing groups of
     * its own.
     */
    val pattern: String
    val kind: EncodingKind

    /** Decodes one matched segment; an empty string means the segment was not decodable. */
    fun decode(encoded: String): String
}
