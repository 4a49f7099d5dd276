package com.altatix.gitleaks.codec

/** Byte helpers shared by the decoders. */
object Printable {
    /** Byte values from tab through tilde. */
    fun isPrintable(b: Int): Boolean = b in 9..126

    /**
     * Masking with 0xFF turns signed bytes like -1 back to 255, which then fails the range check.
     */
    fun all(bytes: ByteArray): Boolean = bytes.all { isPrintable(it.toInt() and 0xFF) }

    fun hexValue(c: Char): Int =
        when (c) {
            in '0'..'9' -> c - '0'
            in 'a'..'f' -> c - 'a' + 10
            in 'A'..'F' -> c - 'A' + 10
            else -> -1
        }
}
