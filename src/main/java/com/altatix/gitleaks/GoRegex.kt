package com.altatix.gitleaks

import com.google.re2j.Matcher
import com.google.re2j.Pattern
import com.google.re2j.PatternSyntaxException

/**
 * A regex compiled with RE2J, which gives Go `regexp` search semantics: leftmost-first
 * alternation and a linear scan that never backtracks.
 */
class GoRegex private constructor(val pattern: String, private val compiled: Pattern) {

    val groupCount: Int
        get() = compiled.groupCount()

    fun containsMatchIn(text: CharSequence): Boolean = compiled.matcher(text).find()

    fun find(text: CharSequence): String? {
        val m = compiled.matcher(text)
        return if (m.find()) m.group() else null
    }

    /**
     * An empty match counts as no match here, so a pattern that can match "" does not report a hit
     * on every text.
     */
    fun findsNonEmpty(text: CharSequence): Boolean = find(text)?.isNotEmpty() == true

    /** Every match as `[start, end]` offsets, in order. */
    fun findAll(text: String): List<IntArray> = buildList {
        eachMatch(text) { m -> add(intArrayOf(m.start(), m.end())) }
    }

    /**
     * Like [findAll], but each match carries its full group vector as a flat
     * `[start0, end0, start1, end1, ...]` array.
     */
    fun findAllGroups(text: String): List<IntArray> = buildList {
        eachMatch(text) { m ->
            add(IntArray(2 * (m.groupCount() + 1)) { if (it % 2 == 0) m.start(it / 2) else m.end(it / 2) })
        }
    }

    /** Capture groups of the first match: index 0 is the whole match, unparticipated groups are "". */
    fun groups(text: CharSequence): List<String>? {
        val m = compiled.matcher(text)
        if (!m.find()) return null
        // A group that took no part gives null from RE2J, turned into "" so every list has
        // groupCount + 1 entries.
        return (0..m.groupCount()).map { m.group(it) ?: "" }
    }

    /** Calls [action] for each match; an empty match right where the previous one ended is skipped. */
    private inline fun eachMatch(text: String, action: (Matcher) -> Unit) {
        val m = compiled.matcher(text)
        var position = 0
        var previousEnd = -1
        // Checking position against the length ends the loop after an empty match at the very end,
        // where next() steps past the text.
        while (position <= text.length && m.find(position)) {
            val start = m.start()
            val end = m.end()
            // An empty match at the end of the last match would report the same spot twice, so it
            // is skipped and the search moves on.
            if (start == end && start == previousEnd) {
                position = next(text, end)
                continue
            }
            action(m)
            previousEnd = end
            // An empty match must advance at least one code point or find() would return it again
            // forever; a non-empty match resumes at its end.
            position = if (start == end) next(text, end) else end
        }
    }

    /** One code point forward, so an empty match at a surrogate pair never splits it. */
    private fun next(text: String, i: Int): Int =
        if (i < text.length && text[i].isHighSurrogate() && i + 1 < text.length) i + 2 else i + 1

    override fun toString(): String = pattern

    /**
     * Equality and hashing go by pattern text alone, so two separately compiled copies of one
     * pattern are equal.
     */
    override fun equals(other: Any?): Boolean = other is GoRegex && other.pattern == pattern

    override fun hashCode(): Int = pattern.hashCode()

    companion object {
        /** Compiles [pattern] with RE2J; a syntax error becomes an [InvalidConfigException]. */
        fun compile(pattern: String): GoRegex =
            try {
                GoRegex(pattern, Pattern.compile(pattern))
            } catch (e: PatternSyntaxException) {
                throw InvalidConfigException("invalid regular expression '$pattern': ${e.description}", e)
            }

        /** One `GoRegex` that matches wherever any of [patterns] matches. */
        fun anyOf(patterns: List<GoRegex>): GoRegex =
            compile(patterns.joinToString(prefix = "(?:", separator = "|", postfix = ")") { it.pattern })
    }
}
