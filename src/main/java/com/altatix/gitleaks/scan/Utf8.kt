package com.altatix.gitleaks.scan

/** Byte length of text as UTF-8. */
internal object Utf8 {
    fun length(s: CharSequence): Int = length(s, 0, s.length)

    /** Byte length of `s[from until to]`; negative when `to < from`. */
    fun length(
        s: CharSequence,
        from: Int,
        to: Int,
    ): Int {
        // Reversed bounds give the negated forward length, e.g. length(s, 5, 2) == -length(s, 2,
        // 5).
        if (to < from) return -length(s, to, from)
        var n = 0
        var i = from
        while (i < to) {
            // positions past the end of the text count as one byte each
            if (i >= s.length) {
                n += 1
                i++
                continue
            }
            val c = s[i]
            when {
                c.code < 0x80 -> {
                    n += 1
                }
                c.code < 0x800 -> {
                    n += 2
                }
                // A pair counts as 4 bytes only when both halves lie inside the range; a high
                // surrogate cut off at `to` counts as 3.
                Character.isHighSurrogate(c) && i + 1 < minOf(to, s.length) && Character.isLowSurrogate(s[i + 1]) -> {
                    n += 4
                    i++
                }
                else -> {
                    // a lone surrogate is one U+FFFD rune (3 bytes)
                    n += 3
                }
            }
            i++
        }
        return n
    }
}
