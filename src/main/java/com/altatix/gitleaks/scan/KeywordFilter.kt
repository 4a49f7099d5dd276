package com.altatix.gitleaks.scan

import org.ahocorasick.trie.Trie

/**
 * Aho-Corasick keyword pre-filter. The Trie is built only when at least one non-empty keyword is given; otherwise
 * `present` returns an empty set.
 */
internal class KeywordFilter(keywords: Collection<String>) {
    private val trie: Trie? = keywords.filter { it.isNotEmpty() }
        .takeIf { it.isNotEmpty() }
        ?.let { Trie.builder().addKeywords(it).build() }

    /** Set of configured keywords that occur in [lowered], which the caller has already lowercased. */
    fun present(lowered: String): Set<String> {
        // With no usable keyword there is no Trie, so nothing can ever be reported as present.
        val t = trie ?: return emptySet()
        // A keyword that occurs several times is recorded once, so the result holds each distinct
        // configured keyword.
        val found = HashSet<String>()
        t.parseText(lowered) { emit -> found.add(emit.keyword); true }
        return found
    }
}
