/*
 * Converts a character span of a fragment's raw text into zero-based line numbers, one-based
 * columns counted in UTF-8 bytes, and the character offsets bounding the enclosing lines, in one
 * walk over the ascending newline offsets.
 */
package com.altatix.gitleaks.scan

/**
 * Line and column position of a match inside one Fragment's raw text, computed against the fragment's precomputed
 * newline array, plus the offsets of the enclosing line(s) ([startLineIndex]/[endLineIndex]).
 */
internal class Location(
    val startLine: Int,
    val endLine: Int,
    val startColumn: Int,
    val endColumn: Int,
    val startLineIndex: Int,
    val endLineIndex: Int,
) {
    companion object {
        fun of(newlines: IntArray, raw: String, start: Int, end: Int): Location {
            // With no newlines the whole text counts as one line ending at raw.length, so the loop
            // runs once.
            val lineIndices = if (newlines.isEmpty()) intArrayOf(raw.length) else newlines
            var lineStart = 0
            var startLine = 0
            var endLine = 0
            var startColumn = 0
            var endColumn = 0
            var startLineIndex = 0
            var endLineIndex = 0
            var foundStart = false
            var lineNumber = 0
            for (li in lineIndices.indices) {
                lineNumber = li + 1
                val lineEnd = lineIndices[li]
                // Each newline offset ends one line and becomes the next line's lineStart; e.g.
                // raw "key=abc", newline, "x" with newlines [7] and span 4..7 gives startLine 0,
                // startColumn 5, endColumn 7.
                if (lineStart <= start && start < lineEnd) {
                    foundStart = true
                    startLine = li; endLine = li
                    startColumn = Utf8.length(raw, lineStart, start) + 1
                    startLineIndex = lineStart
                    endLineIndex = lineEnd
                }
                // end is exclusive, so a span ending right at a newline still belongs to that
                // line.
                if (lineStart < end && end <= lineEnd) {
                    endLine = li
                    endColumn = Utf8.length(raw, lineStart, end)
                    endLineIndex = lineEnd
                }
                lineStart = lineEnd
            }
            if (!foundStart) {
                // The match starts after the last newline: it sits on the trailing line.
                startColumn = Utf8.length(raw, lineStart, start) + 1
                endColumn = Utf8.length(raw, lineStart, end)
                // lineNumber now equals the entry count of lineIndices, the zero-based index of
                // the line after the last newline.
                startLine = lineNumber
                endLine = lineNumber
                var newEnd = end
                // endLineIndex is pushed forward to the next \n or \r, or to the end of raw.
                while (newEnd < raw.length && raw[newEnd] != '\n' && raw[newEnd] != '\r') newEnd++
                endLineIndex = newEnd
            }
            return Location(startLine, endLine, startColumn, endColumn, startLineIndex, endLineIndex)
        }
    }
}
