package com.altatix.gitleaks

import org.ahocorasick.trie.Trie

/**
 * A rule- or global-level allowlist. Paths, regexes, commits, and stopwords suppress false positives without disabling
 * detection.
 *
 * Commits and stopwords are compared lower-cased; paths and regexes are each combined into a single pattern that is
 * searched for anywhere in the input. The Aho-Corasick [stopWordTrie] keeps the stopword search linear in the input
 * regardless of how large the stopword list grows.
 */
public class Allowlist(
    public val description: String = "",
    public val condition: AllowlistCondition = AllowlistCondition.OR,
    commits: List<String> = emptyList(),
    public val paths: List<GoRegex> = emptyList(),
    public val regexTarget: RegexTarget = RegexTarget.SECRET,
    public val regexes: List<GoRegex> = emptyList(),
    stopWords: List<String> = emptyList(),
) {
    /**
     * Commits are trimmed and lower-cased once here, so commitAllowed only has to lower-case its
     * argument; duplicates that differ only in case or surrounding spaces collapse into one entry.
     */
    public val commits: Set<String> = commits.mapTo(LinkedHashSet()) { GoCase.lower(it.trim()) }
    /**
     * Stopwords are lower-cased but not trimmed, so a stopword written with spaces only matches a
     * secret containing those spaces.
     */
    public val stopWords: Set<String> = stopWords.mapTo(LinkedHashSet()) { GoCase.lower(it) }

    /**
     * All paths are combined into one pattern so a lookup is a single search; null when there are
     * no paths, which makes pathAllowed false.
     */
    private val pathPattern: GoRegex? = if (paths.isNotEmpty()) GoRegex.anyOf(paths) else null

    /**
     * Same as the path pattern: one combined search over all regexes, null when none are given.
     */
    private val regexPattern: GoRegex? = if (regexes.isNotEmpty()) GoRegex.anyOf(regexes) else null

    /**
     * The trie holds the already lower-cased stopwords, matching the lower-casing of the secret in
     * stopWordIn.
     */
    private val stopWordTrie: Trie? =
        if (this.stopWords.isNotEmpty()) Trie.builder().addKeywords(this.stopWords).build() else null

    /**
     * An allowlist with no checks at all would allow nothing under OR and could not be evaluated
     * under AND, so it is rejected at construction.
     */
    init {
        if (this.commits.isEmpty() && this.paths.isEmpty() && this.regexes.isEmpty() && this.stopWords.isEmpty()) {
            throw InvalidConfigException("must contain at least one check for: commits, paths, regexes, or stopwords")
        }
    }

    /**
     * Null or empty commits never match, even though an empty string could otherwise be looked up
     * in the set.
     */
    public fun commitAllowed(commit: String?): Boolean = !commit.isNullOrEmpty() && GoCase.lower(commit) in commits

    public fun pathAllowed(path: String?): Boolean = !path.isNullOrEmpty() && pathPattern?.containsMatchIn(path) == true

    public fun regexAllowed(value: String?): Boolean = !value.isNullOrEmpty() && regexPattern?.containsMatchIn(value) == true

    /**
     * Returns the first stopword found anywhere in the lower-cased secret, or null when the secret
     * is empty or there are no stopwords.
     */
    public fun stopWordIn(secret: String?): String? {
        if (secret.isNullOrEmpty()) return null
        return stopWordTrie?.firstMatch(GoCase.lower(secret))?.keyword
    }

    /**
     * Whether this allowlist allows a whole source (file) by commit and path only: finding-level regex/stopword
     * checks have no finding at this stage.
     */
    public fun allowsSource(fragment: Fragment): Boolean =
        (fragment.filePath.isNotEmpty() || fragment.commitSha.isNotEmpty()) &&
            condition.allowsSource(AllowlistChecks(this, fragment))

    /**
     * Whether this allowlist allows a [finding] in [fragment]. `line` is the finding's source line (for the line regex
     * target), `finding` provides the per-finding regex and stopword targets.
     */
    public fun allowsFinding(
        finding: Finding,
        fragment: Fragment,
        line: String,
    ): Boolean = condition.allowsFinding(AllowlistChecks(this, fragment, finding, line))

    /**
     * Only the stopword count is printed, which keeps the output short when the list is long.
     */
    override fun toString(): String =
        "Allowlist(description=$description, condition=$condition, commits=$commits, " +
            "paths=$paths, regexTarget=$regexTarget, regexes=$regexes, stopWords=${stopWords.size})"
}
