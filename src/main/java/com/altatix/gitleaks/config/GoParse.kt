package com.altatix.gitleaks.config

import java.math.BigDecimal
import java.util.Locale

/**
 * Go-compatible parsing and formatting of numeric and boolean literals.
 * Inputs are checked against Go's literal syntax (prefixes, underscores,
 * sign); anything else yields null rather than a fallback value.
 */
internal object GoParse {

    /** Parses a Go base-prefixed integer (`0x`/`0b`/`0o`/`0`/decimal), with optional sign. Illegal or out-of-range input returns null (never a silent fallback). */
    fun parseInt(s: String): Long? {
        if (!INTEGER.matches(s)) return null
        val negative = s.startsWith('-')
        // Underscores are dropped only after INTEGER has confirmed each one sits between digits or
        // directly after a base prefix.
        val body = s.removePrefix("-").removePrefix("+").replace("_", "")
        val (digits, radix) = when {
            body.length > 1 && body[0] == '0' && body[1] in "xX" -> body.substring(2) to 16
            body.length > 1 && body[0] == '0' && body[1] in "bB" -> body.substring(2) to 2
            body.length > 1 && body[0] == '0' && body[1] in "oO" -> body.substring(2) to 8
            // A leading zero with more digits is old-style octal, so "010" parses as 8 and "0"
            // alone falls through to decimal zero.
            body.length > 1 && body[0] == '0' -> body.substring(1) to 8 // legacy octal
            else -> body to 10
        }
        // The sign goes back on before conversion so the most negative value still fits:
        // "-0x8000000000000000" gives Long.MIN_VALUE, while the same digits without the minus
        // overflow and return null.
        return (if (negative) "-$digits" else digits).toLongOrNull(radix)
    }

    /** Parses Go float literals, including Go's special values (`inf`/`nan`, case-insensitive, optional sign and also `infinity`/`-inf`/`-infinity`). Illegal input returns null (never a silent fallback). */
    fun parseFloat(s: String): Double? {
        when (s.lowercase(Locale.ROOT).removePrefix("+")) {
            "inf", "infinity" -> return Double.POSITIVE_INFINITY
            "nan" -> return Double.NaN
        }
        // Only the minus sign is checked here, because "+" was already stripped in the lookup
        // above.
        when (s.lowercase(Locale.ROOT)) {
            "-inf", "-infinity" -> return Double.NEGATIVE_INFINITY
        }
        if (!DECIMAL.matches(s) && !HEX_FLOAT.matches(s)) return null
        return s.replace("_", "").toDoubleOrNull()
    }

    /** Parses the boolean spellings accepted by Go's `strconv.ParseBool`; anything else returns null. */
    fun parseBool(s: String): Boolean? = when (s) {
        "true", "TRUE", "True", "t", "1", "T" -> true
        "false", "FALSE", "False", "f", "0", "F" -> false
        else -> null
    }

    /**
     * A lone "0" matches the octal branch, and a decimal literal can never start with 0.
     */
    private val INTEGER =
        Regex("[+-]?(0[xX](_?[0-9a-fA-F])+|0[bB](_?[01])+|0[oO](_?[0-7])+|0(_?[0-7])*|[1-9](_?[0-9])*)")
    private val DECIMAL =
        Regex("[+-]?(([0-9](_?[0-9])*)(\\.([0-9](_?[0-9])*)?)?|\\.[0-9](_?[0-9])*)([eE][+-]?[0-9](_?[0-9])*)?")
    private val HEX_FLOAT = Regex(
        "[+-]?0[xX](_?[0-9a-fA-F])*(\\.([0-9a-fA-F](_?[0-9a-fA-F])*)?)?[pP][+-]?[0-9](_?[0-9])*",
    )

    /**
     * Matches Go `strconv.FormatFloat(f, 'g', -1, 64)`'s special-value spellings
     * (`NaN`/`+Inf`/`-Inf`), unlike Kotlin's `Double.toString()`, which writes
     * `Infinity`/`NaN`. Finite values are written in positional notation with
     * trailing zeros stripped, instead of Kotlin's forms like `1.0E20`.
     */
    fun formatFloat(f: Double): String = when {
        f.isNaN() -> "NaN"
        f == Double.POSITIVE_INFINITY -> "+Inf"
        f == Double.NEGATIVE_INFINITY -> "-Inf"
        else -> {
            // Kotlin/BigDecimal has no negative-zero idea, so format -0.0 explicitly
            // rather than letting it fall through as a plain "0".
            if (f == 0.0) {
                // Zero compares equal to -0.0, so the sign comes from the reciprocal: 1.0 / -0.0
                // is -Infinity and 1.0 / 0.0 is +Infinity.
                if (1.0 / f < 0.0) "-0" else "0"
            } else {
                // Whole-valued floats like 42.0 become plain "42" (trailing
                // zeros stripped). toPlainString() alone keeps them ("42.0") and
                // stripTrailingZeros() alone can flip to E-notation
                // (100.0 -> "1E+2"); the combination gives the positional
                // shape in both directions (1234.5 -> "1234.5", 100.0 -> "100").
                BigDecimal(f.toString()).stripTrailingZeros().toPlainString()
            }
        }
    }
}
