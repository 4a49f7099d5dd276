/*
 * Turns a run of 32 or more hex digits into text, two digits per character, and yields an empty
 * string when the run cannot decode wholly to printable text.
 */
package com.altatix.gitleaks.codec

/** Hex decoder. */
object HexCodec : Codec {
    override val kind = EncodingKind.HEX

    override val pattern = "[0-9A-Fa-f]{32,}"

    override fun decode(encoded: String): String {
        if (encoded.length % 2 != 0) return ""
        if (encoded.all { it !in '0'..'9' }) return "" // ensure at least one digit
        val out = StringBuilder(encoded.length / 2)
        var i = 0
        while (i < encoded.length) {
            val hi = Printable.hexValue(encoded[i])
            val lo = Printable.hexValue(encoded[i + 1])
            if (hi < 0 || lo < 0) return ""
            // For example "4a" gives 4 shl 4 or 10 = 74, the character J.
            val b = (hi shl 4) or lo
            if (!Printable.isPrintable(b)) return ""
            out.append(b.toChar())
            i += 2
        }
        return out.toString()
    }
}
