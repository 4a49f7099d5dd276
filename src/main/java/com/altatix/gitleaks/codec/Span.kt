package com.altatix.gitleaks.codec

import kotlin.math.max
import kotlin.math.min

/** A range of positions from `start` to `end`. */
data class Span(val start: Int, val end: Int) {
    /**
     * Subtracts end from end and start from start, giving per-edge offsets, not a length.
     */
    fun sub(o: Span) = Span(start - o.start, end - o.end)

    fun add(o: Span) = Span(start + o.start, end + o.end)

    /**
     * Both ends are inclusive, so spans that only touch, like [0,5] and [5,9], count as
     * overlapping.
     */
    fun overlaps(o: Span) = o.start <= end && o.end >= start

    fun contains(o: Span) = start <= o.start && o.end <= end

    /** How far `o` reaches past this span on either side. */
    fun overflow(o: Span) = merge(o).sub(this)

    /**
     * The smallest span covering both, gaps included.
     */
    fun merge(o: Span) = Span(min(start, o.start), max(end, o.end))

    override fun toString() = "[$start,$end]"
}
