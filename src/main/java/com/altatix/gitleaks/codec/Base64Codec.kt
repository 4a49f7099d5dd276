package com.altatix.gitleaks.codec

import java.util.Base64
import kotlin.text.Charsets

object Base64Codec : Codec {
    override val kind get() = EncodingKind.BASE64

    // Runs of at least 16 word chars, `/`, `+` or `-`, followed by at most two padding signs.
    override val pattern = """[\w\/+-]{16,}={0,2}"""

    // `decode` returns early when none of these are present.
    private const val LIKELY = "0123456789+/-_"

    /**
     * Tries standard (padded) base-64, then unpadded URL-safe base-64, and returns the
     * first result made entirely of printable bytes; an empty string otherwise.
     */
    override fun decode(encoded: String): String {
        // Runs of letters alone, such as long identifiers, are rejected without attempting a
        // decode.
        if (encoded.none { it in LIKELY }) return ""
        // Printable bytes are required, so binary data that merely happens to be valid base-64
        // yields no segment.
        decodeStd(encoded)?.takeIf(Printable::all)?.let { return String(it, Charsets.US_ASCII) }
        decodeRaw(encoded)?.takeIf(Printable::all)?.let { return String(it, Charsets.US_ASCII) }
        return ""
    }

    // Standard alphabet; the input must be a whole number of 4-character blocks.
    private fun decodeStd(s: String): ByteArray? {
        // For example, a 16-character input is accepted and a 17-character one is not.
        if (s.length % 4 != 0) return null
        return try { Base64.getDecoder().decode(s) } catch (_: IllegalArgumentException) { null }
    }

    // URL-safe alphabet without padding.
    private fun decodeRaw(s: String): ByteArray? {
        // A length of 1 mod 4 leaves one character carrying fewer than 8 bits, so no byte can be
        // produced.
        if (s.contains('=') || s.length % 4 == 1) return null
        return try { Base64.getUrlDecoder().decode(s) } catch (_: IllegalArgumentException) { null }
    }
}
