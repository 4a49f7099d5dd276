package com.altatix.gitleaks

import tools.jackson.databind.JsonNode

/** Turns a gitleaks JSON report into findings. */
object BaselineReader {

    private val TEXT = listOf(
        "RuleID", "Description", "Match", "Secret", "File", "SymlinkFile",
        "Commit", "Link", "Author", "Email", "Date", "Message", "Fingerprint",
    )
    private val WHOLE = listOf("StartLine", "EndLine", "StartColumn", "EndColumn")
    /**
     * These are the names a property can map to. Fragment is only type-checked and never copied
     * into the Finding.
     */
    private val FIELDS = TEXT + WHOLE + listOf("Entropy", "Tags", "Fragment")

    fun findings(root: JsonNode): List<Finding> =
        when {
            root.isNull -> emptyList()
            root.isArray -> root.map { finding(it) }
            else -> throw IllegalArgumentException("a gitleaks report is a list of findings")
        }

    private fun finding(n: JsonNode): Finding {
        // A null array element still yields a finding, with every field blank or zero.
        if (n.isNull) return Finding("", "", 0, 0, 0, 0, "", "", "", "")
        require(n.isObject) { "a finding is an object" }

        // Field names match exactly first, then ignoring case.
        val values = HashMap<String, JsonNode>()
        // If two keys land on the same field, such as "ruleid" and "RuleID", the later property
        // overwrites the earlier one.
        for (e in n.properties()) {
            (FIELDS.find { it == e.key } ?: FIELDS.find { it.equals(e.key, ignoreCase = true) })
                ?.let { values[it] = e.value }
        }
        fun text(field: String): String =
            values[field]?.let {
                if (it.isNull) ""
                else {
                    require(it.isString) { "$field must be text" }
                    it.asString()
                }
            } ?: ""
        fun whole(field: String): Int =
            values[field]?.let {
                if (it.isNull) 0
                else {
                    // canConvertToInt rejects integers beyond Int range, so 3000000000 fails here
                    // instead of being truncated.
                    require(it.isIntegralNumber && it.canConvertToInt()) { "$field must be a whole number" }
                    it.asInt()
                }
            } ?: 0

        val entropy = values["Entropy"]?.let {
            if (it.isNull) 0f
            else {
                require(it.isNumber) { "Entropy must be a number" }
                // Both integral and fractional numbers are accepted, so 4 and 3.7 both pass, and
                // each is narrowed to Float.
                it.asDouble().toFloat()
            }
        } ?: 0f
        val tags = values["Tags"]?.let {
            if (it.isNull) emptyList()
            else {
                require(it.isArray) { "Tags must be a list" }
                it.map { tag ->
                    if (tag.isNull) ""
                    else {
                        require(tag.isString) { "Tags must hold text" }
                        tag.asString()
                    }
                }
            }
        } ?: emptyList()
        values["Fragment"]?.let {
            require(it.isNull || it.isObject) { "Fragment must be an object" }
        }

        // The Finding's line field is left blank because nothing from the report maps to it.
        return Finding(
            ruleId = text("RuleID"),
            description = text("Description"),
            startLine = whole("StartLine"),
            endLine = whole("EndLine"),
            startColumn = whole("StartColumn"),
            endColumn = whole("EndColumn"),
            line = "",
            match = text("Match"),
            secret = text("Secret"),
            file = text("File"),
            symlinkFile = text("SymlinkFile"),
            commit = text("Commit"),
            entropy = entropy,
            author = text("Author"),
            email = text("Email"),
            date = text("Date"),
            message = text("Message"),
            tags = tags,
            fingerprint = text("Fingerprint"),
        )
    }

}
