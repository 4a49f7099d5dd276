package com.altatix.gitleaks.codec

import com.altatix.gitleaks.GoRegex

/**
 * Offsets into the master match array assume exactly one group per codec, in the order of ALL.
 */
object Codecs {
    // Registration order matters: where matches of two codecs overlap, the codec
    // earlier in this list takes precedence (see [precedence]).
    val ALL = listOf<Codec>(
        PercentCodec,
        UnicodeCodec,
        HexCodec,
        Base64Codec,
    )

    // The master alternation: group (i+1) captures a match of ALL[i]'s pattern.
    val PATTERN = GoRegex.compile(ALL.joinToString("|") { "(${it.pattern})" })

    // A codec's precedence, used to decide which of two overlapping matches to keep.
    fun precedence(codec: Codec): Int = ALL.size - ALL.indexOf(codec)
}
