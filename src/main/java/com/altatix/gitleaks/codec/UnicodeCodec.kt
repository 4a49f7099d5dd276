package com.altatix.gitleaks.codec

import com.altatix.gitleaks.GoRegex

/** Unicode (`U+0041`) and escape (`\u0041`) decoder. */
object UnicodeCodec : Codec {
    override val kind = EncodingKind.UNICODE

    /**
     * Without a trailing space or end of text, U+ sequences are not matched.
     */
    override val pattern = "(?:(?:U\\+[a-fA-F0-9]{4}(?:\\s|$))+|(?i)(?:\\\\{1,2}u[a-fA-F0-9]{4})+)"

    private val MULTI_CODE_POINT = GoRegex.compile("(?:U\\+[a-fA-F0-9]{4}(?:\\s|$))+")
    private val ESCAPE = GoRegex.compile("(?i)\\\\{1,2}u([a-fA-F0-9]{4})")
    private val MULTI_ESCAPE = GoRegex.compile("(?i)(?:\\\\{1,2}u[a-fA-F0-9]{4})+")
    private val WHITESPACE = Regex("\\s+")

    override fun decode(encoded: String): String {
        // The U+xxxx form takes priority over \uxxxx.
        // [String.replaceFirst] only substitutes the first occurrence of each run.
        var value = encoded
        // Runs are collected from the unmodified input, so replacements earlier in the loop cannot
        // change later matching.
        val multiCodePoint = MULTI_CODE_POINT.findAll(encoded).map { encoded.substring(it[0], it[1]) }.toList()
        if (multiCodePoint.isNotEmpty()) {
            for (run in multiCodePoint) {
                val decoded = codePoints(run)
                if (decoded.isNotEmpty() && decoded != run) {
                    // Replacing the first occurrence assumes runs appear in the same order as in
                    // the text; an identical earlier copy is replaced first.
                    value = value.replaceFirst(run, decoded)
                }
            }
            // Any U+ run means backslash escapes are left undecoded in the same input.
            return value
        }

        val multiEscape = MULTI_ESCAPE.findAll(encoded).map { encoded.substring(it[0], it[1]) }.toList()
        if (multiEscape.isNotEmpty()) {
            for (run in multiEscape) {
                val decoded = escapes(run)
                if (decoded.isNotEmpty() && decoded != run) {
                    value = value.replaceFirst(run, decoded)
                }
            }
            return value
        }
        return value
    }

    private fun codePoints(run: String): String {
        val out = StringBuilder()
        // Trimming first keeps split from producing an empty leading piece.
        for (cp in run.trim().split(WHITESPACE)) {
            // Trailing fragments can be a lone `U+`; below six characters it carries no code point.
            if (cp.startsWith("U+") && cp.length >= 6) {
                // Only the digits after U+ parse; a trailing non-hex piece yields null and is
                // dropped.
                cp.substring(2).toIntOrNull(16)?.let { appendRune(out, it) }
            }
        }
        // Returning the run unchanged signals "nothing decoded" to the caller's equality check.
        return if (out.isEmpty()) run else out.toString()
    }

    private fun escapes(run: String): String {
        val out = StringBuilder()
        for (m in ESCAPE.findAllGroups(run)) {
            // Groups 2 and 3 bound the first capture, the four hex digits.
            val hex = run.substring(m[2], m[3])
            hex.toIntOrNull(16)?.let { appendRune(out, it) }
        }
        return if (out.isEmpty()) run else out.toString()
    }

    /**
     * A surrogate code point cannot stand on its own, so it is written as the replacement
     * character U+FFFD; every other code point is appended as is.
     */
    private fun appendRune(
        out: StringBuilder,
        code: Int,
    ) {
        if (code in 0xD800..0xDFFF) {
            out.append('\uFFFD')
        } else {
            // Values above 0xFFFF append a surrogate pair, so one code point can add two chars.
            out.appendCodePoint(code)
        }
    }
}
