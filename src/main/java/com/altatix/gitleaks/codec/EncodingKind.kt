package com.altatix.gitleaks.codec

/** The encodings the decoder understands. Bits so a segment can remember a mixed history. */
enum class EncodingKind(val bit: Int, val label: String) {
    PERCENT(1, "percent"),
    UNICODE(1 shl 1, "unicode"),
    HEX(1 shl 2, "hex"),
    BASE64(1 shl 3, "base64"),
    ;

    companion object {
        /**
         * Entries come back in declaration order, so tags are stable regardless of the order bits
         * were set.
         */
        fun of(bits: Int): List<EncodingKind> = entries.filter { bits and it.bit != 0 }
    }
}
