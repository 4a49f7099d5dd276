package com.altatix.gitleaks.scan

import kotlin.math.ln

/**
 * Shannon entropy in bits, taken over code-point frequencies and normalised by the UTF-8 byte length of the input.
 */
internal object Entropy {
    fun shannon(data: String): Double {
        if (data.isEmpty()) return 0.0
        val counts = HashMap<Int, Int>()
        data.codePoints().forEach { counts.merge(it, 1, Integer::sum) }
        // Probabilities divide by the UTF-8 byte length. For ASCII this equals the code-point
        // count, so "aab" gives p = 2/3 and 1/3, about 0.918 bits.
        val inv = 1.0 / Utf8.length(data)
        var entropy = 0.0
        for (c in counts.values) {
            val p = c * inv
            entropy -= p * (ln(p) / LN2)
        }
        return entropy
    }

    private val LN2 = ln(2.0)
}
