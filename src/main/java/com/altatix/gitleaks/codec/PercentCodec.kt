package com.altatix.gitleaks.codec

/**
 * Percent decoder. Matches `%HH` runs; a lone `%` (or `%`+1 hex) at the end of the match is
 * appended verbatim. A decoded byte that is not ASCII-printable fails the decode (binary
 * garbage, not text).
 */
object PercentCodec : Codec {
    override val kind = EncodingKind.PERCENT

    /**
     * The greedy middle makes one match from the first to the last escape on the line, including
     * plain text between.
     */
    override val pattern = "%[0-9A-Fa-f]{2}(?:.*%[0-9A-Fa-f]{2})?"

    override fun decode(encoded: String): String {
        val out = StringBuilder(encoded.length)
        var i = 0
        while (i < encoded.length) {
            // Needs two characters after the percent sign; a trailing "%4" is copied verbatim.
            if (encoded[i] == '%' && i + 2 < encoded.length) {
                val hi = Printable.hexValue(encoded[i + 1])
                val lo = Printable.hexValue(encoded[i + 2])
                // Invalid hex after a percent sign leaves that sign as literal text.
                if (hi >= 0 && lo >= 0) {
                    val b = (hi shl 4) or lo
                    // For example "%00" empties the result, failing the decode.
                    if (!Printable.isPrintable(b)) return ""
                    out.append(b.toChar())
                    i += 3
                    continue
                }
            }
            out.append(encoded[i])
            i++
        }
        return out.toString()
    }
}
