package com.altatix.gitleaks.config

import com.altatix.gitleaks.GoCase
import com.altatix.gitleaks.InvalidConfigException
import tools.jackson.databind.JsonNode

/**
 * A case-insensitive view over one TOML table, read the way viper reads it.
 *
 * Every key is lower-cased on load, so `secretGroup` reads back as `secretgroup`.
 *
 * Values are coerced the way viper's getters coerce them too: a string can pass
 * for a list, a boolean for a number. A value that cannot be coerced raises
 * `InvalidConfigException` instead of silently becoming empty.
 */
internal class ViperTable(node: JsonNode) {

    /**
     * A non-object node yields an empty table, so every getter on it returns its default. Two keys
     * that differ only in case collapse to one entry and the later one wins.
     */
    private val byKey: Map<String, JsonNode> =
        if (node.isObject) node.properties().associate { GoCase.lower(it.key) to it.value } else emptyMap()

    /** The raw node, or null when absent, missing or JSON null. */
    private operator fun get(key: String): JsonNode? = byKey[key]?.takeIf { !it.isNull && !it.isMissingNode }

    fun string(key: String): String = get(key)?.let { text(key, it) } ?: ""

    /** A string-list: a bare string is split on commas, any other scalar becomes a one-element list. */
    fun strings(key: String): List<String> {
        val v = get(key) ?: return emptyList()
        return when {
            v.isArray -> v.map { text(key, it) }
            // An empty string gives an empty list rather than one empty element, so "a,b" becomes
            // two items and "" becomes none.
            v.isString -> v.asString().let { if (it.isEmpty()) emptyList() else it.split(",") }
            v.isObject -> throw InvalidConfigException("'$key' must be a list of strings, not a table")
            else -> listOf(text(key, v))
        }
    }

    fun double(key: String): Double = get(key)?.let { v ->
        when {
            v.isNumber -> v.asDouble()
            v.isBoolean -> if (v.asBoolean()) 1.0 else 0.0
            // An empty string reads as 0.0 and is not an error, while any other unparsable text is
            // refused.
            v.isString -> v.asString().let { s -> if (s.isEmpty()) 0.0 else GoParse.parseFloat(s) ?: refuse(key, "a number") }
            else -> refuse(key, "a number")
        }
    } ?: 0.0

    /** A whole number, or null when absent. */
    fun longOrNull(key: String): Long? = get(key)?.let { v ->
        when {
            v.isIntegralNumber -> v.asLong()
            // A fractional number is truncated toward zero, so 2.9 reads as 2 and -2.9 as -2.
            v.isNumber -> v.asDouble().toLong()
            v.isBoolean -> if (v.asBoolean()) 1L else 0L
            v.isString -> v.asString().let { s -> if (s.isEmpty()) 0L else GoParse.parseInt(s) ?: refuse(key, "a whole number") }
            else -> refuse(key, "a whole number")
        }
    }

    fun long(key: String): Long = longOrNull(key) ?: 0L

    /**
     * Out-of-range values clamp instead of wrapping, so 3000000000 reads as Int.MAX_VALUE.
     */
    fun intOrNull(key: String): Int? = longOrNull(key)?.coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong())?.toInt()

    fun boolean(key: String): Boolean = get(key)?.let { v ->
        when {
            v.isBoolean -> v.asBoolean()
            // Any nonzero number, fractional ones included, counts as true.
            v.isNumber -> v.asDouble() != 0.0
            v.isString -> v.asString().let { s -> if (s.isEmpty()) false else GoParse.parseBool(s) ?: refuse(key, "true or false") }
            else -> refuse(key, "true or false")
        }
    } ?: false

    /** A nested table, or null when absent. */
    fun table(key: String): ViperTable? = get(key)?.let {
        if (!it.isObject) throw InvalidConfigException("'$key' must be a table")
        ViperTable(it)
    }

    /** Every nested table under [key]: a TOML array-of-tables or a single table. */
    fun tables(key: String): List<ViperTable> {
        val v = get(key) ?: return emptyList()
        // A single table is accepted where an array of tables is expected and is wrapped as a
        // one-element list.
        return (if (v.isArray) v.toList() else listOf(v)).map { item ->
            if (item.isObject) ViperTable(item) else throw InvalidConfigException("'$key' must hold tables")
        }
    }

    /** A scalar as text. */
    private fun text(key: String, v: JsonNode): String = when {
        v.isString -> v.asString()
        // Booleans render as "1" or "0", not as "true" or "false".
        v.isBoolean -> if (v.asBoolean()) "1" else "0"
        v.isIntegralNumber -> v.asLong().toString()
        v.isNumber -> GoParse.formatFloat(v.asDouble())
        else -> throw InvalidConfigException("'$key' must be a string")
    }

    private fun refuse(key: String, what: String): Nothing =
        throw InvalidConfigException("'$key' must be $what")
}
