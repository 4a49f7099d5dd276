package com.altatix.gitleaks

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import tools.jackson.databind.json.JsonMapper

/** Previously-reported findings that are ignored; [isNew] compares each fresh finding field by field against the baselined set. */
public class Baseline(
    public val findings: List<Finding>,
) {
    /** Whether [finding] is new compared to the findings within the baseline; with [redact] set, match and secret are not compared. */
    public fun isNew(
        finding: Finding,
        redact: Int = 0,
    ): Boolean =
        findings.none { b ->
            finding.ruleId == b.ruleId &&
                finding.description == b.description &&
                finding.startLine == b.startLine &&
                finding.endLine == b.endLine &&
                finding.startColumn == b.startColumn &&
                finding.endColumn == b.endColumn &&
                (redact > 0 || (finding.match == b.match && finding.secret == b.secret)) &&
                finding.file == b.file &&
                finding.commit == b.commit &&
                finding.author == b.author &&
                finding.email == b.email &&
                finding.date == b.date &&
                finding.message == b.message &&
                finding.entropy == b.entropy
        }

    /**
     * One shared mapper is reused for every parse.
     */
    public companion object {
        private val MAPPER = JsonMapper()

        /** Parse baseline JSON; [name] identifies the source in the error message. */
        public fun parse(
            json: String,
            name: String = "baseline",
        ): Baseline =
            try {
                // Any failure here, malformed JSON or an unexpected shape, is reported as an
                // unsupported format.
                Baseline(BaselineReader.findings(MAPPER.readTree(json)))
            } catch (e: Exception) {
                throw IllegalArgumentException("the format of the file $name is not supported", e)
            }

        /** Load a baseline file from [file]. */
        public fun load(file: Path): Baseline {
            // Only read failures are wrapped here; parse errors are reported separately with the
            // file path as the name.
            val text = try {
                Files.readString(file)
            } catch (e: IOException) {
                throw IllegalArgumentException("could not open $file", e)
            }
            return parse(text, name = file.toString())
        }
    }
}
