package com.altatix.gitleaks

import java.nio.file.Path
import kotlin.io.path.createDirectory
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ConfigTest {
    private fun error(toml: String, path: String = "", extends: ExtendResolver = ExtendResolver.NONE): String? =
        assertFailsWith<InvalidConfigException> { ScanConfig.parse(toml, path, extends) }.message

    @Test
    fun `every bad config says what is wrong`() {
        val rule = "[[rules]]\nid = \"r\"\nregex = '''(a)'''\n"
        assertEquals("rule |id| is missing or empty, regex: x", error("[[rules]]\nregex = \"x\"\n"))
        assertEquals("r: invalid regex secret group 2, max regex secret group 1", error(rule + "secretGroup = 2\n"))
        assertTrue(error("[[rules]]\nid = \"r\"\nregex = \"(\"\n")!!.startsWith("invalid regular expression '('"))
        assertTrue(error("[[rules]\nid = 1", "bad.toml")!!.startsWith("invalid TOML in bad.toml: "))
        assertEquals("invalid TOML: float 1E+400 is out of range", error(rule + "entropy = 1e400\n"))
        assertEquals("'entropy' must be a number", error(rule + "entropy = \"high\"\n"))
        assertEquals("'keywords' must be a list of strings, not a table", error(rule + "keywords = { a = 1 }\n"))
        assertEquals("'rules' must hold tables", error("rules = [\"x\"]\n"))
        assertEquals(
            "[[allowlists]] unknown allowlist |condition| 'XOR' (expected 'and', 'or')",
            error("[[allowlists]]\ncondition = \"XOR\"\npaths = [\"a\"]\n"),
        )
        assertEquals(
            "r: [[rules.allowlists]] unknown allowlist |regexTarget| 'word' (expected 'match', 'line')",
            error(rule + "[[rules.allowlists]]\nregexTarget = \"word\"\nregexes = [\"a\"]\n"),
        )
        assertEquals(
            "[[allowlists]] must contain at least one check for: commits, paths, regexes, or stopwords",
            error("[[allowlists]]\ndescription = \"empty\"\n"),
        )
        assertEquals(
            "[allowlist] is deprecated, it cannot be used alongside [[allowlists]]",
            error("[allowlist]\npaths = [\"a\"]\n[[allowlists]]\npaths = [\"b\"]\n"),
        )
        assertEquals("r: [[rules.required]] rule ID 'nope' does not exist", error(rule + "[[rules.required]]\nid = \"nope\"\n"))
        assertEquals(
            "[[allowlists]] target rule ID 'nope' does not exist",
            error(rule + "[[allowlists]]\ntargetRules = [\"nope\"]\npaths = [\"a\"]\n"),
        )
        assertEquals(
            "unable to load config due to extend.path and extend.useDefault being set",
            error("[extend]\npath = \"base.toml\"\nuseDefault = true\n"),
        )
        assertEquals(
            "failed to load extended config, err: unable to read extended config 'base.toml': no reader given",
            error("[extend]\npath = \"base.toml\"\n"),
        )
        assertEquals(
            "failed to load extended config, err: invalid TOML in base.toml: integer 9223372036854775808 is out of range",
            error("[extend]\npath = \"base.toml\"\n", extends = { "n = 9223372036854775808" }),
        )
    }

    @Test
    fun `extends are read from files only inside confineTo`(@TempDir dir: Path) {
        dir.resolve("base.toml").writeText("[[rules]]\nid = \"r\"\nregex = \"x\"\n")
        val work = dir.resolve("work").createDirectory()
        val host = work.resolve("host.toml")
        host.writeText("[extend]\npath = \"../base.toml\"\n")
        assertEquals(listOf("r"), ScanConfig.load(host, work).rules.map { it.id })
        val outside = assertFailsWith<InvalidConfigException> { ScanConfig.load(host, work, confineTo = work) }
        assertEquals("failed to load extended config, err: '../base.toml' is outside $work", outside.message)
        host.writeText("[extend]\npath = \"missing.toml\"\n")
        val missing = assertFailsWith<InvalidConfigException> { ScanConfig.load(host, work) }
        assertEquals("failed to load extended config, err: no file at 'missing.toml'", missing.message)
    }

    @Test
    fun `an extended config merges under the host's values`() {
        val files = mapOf(
            "base.toml" to """
                [extend]
                path = "deeper.toml"
                [[rules]]
                id = "shared"
                description = "base"
                regex = '''b_\w+'''
                entropy = 3.0
                keywords = ["b_"]
                [[rules]]
                id = "zeta"
                regex = "z"
                [[rules]]
                id = "off"
                regex = "o"
                [[allowlists]]
                paths = ["base"]
            """.trimIndent(),
            "deeper.toml" to "[extend]\npath = \"deepest.toml\"\n[[rules]]\nid = \"deep\"\nregex = \"d\"\n",
            "deepest.toml" to "[[rules]]\nid = \"deepest\"\nregex = \"x\"\n",
        )
        val host = """
            [extend]
            path = "base.toml"
            disabledRules = ["off"]
            [[rules]]
            id = "shared"
            description = "host"
            keywords = ["H_"]
            [[rules]]
            id = "alpha"
            regex = "a"
            [[allowlists]]
            paths = ["host"]
        """.trimIndent()
        val config = ScanConfig.parse(host, "host.toml") { files.getValue(it) }
        assertEquals(listOf("alpha", "deep", "shared", "zeta"), config.rules.map { it.id })
        val shared = config.rulesById.getValue("shared")
        assertEquals(listOf("host", "b_\\w+", "3.0", "[b_, h_]"),
            listOf(shared.description, "${shared.regex}", "${shared.entropy}", "${shared.keywords}"))
        assertEquals(listOf("host", "base"), config.allowlists.map { it.paths.single().pattern })

        val withDefault = ScanConfig.parse("[extend]\nuseDefault = true\n[[rules]]\nid = \"mine\"\nregex = '''mine_\\d+'''\n")
        val found = SecretScanner(withDefault).scan("mine_42 AKIAIOSFODNN7EXAMPLQ", "a.txt")
        assertEquals(listOf("aws-access-key-id", "mine"), found.map { it.ruleId }.sorted())
    }
}
