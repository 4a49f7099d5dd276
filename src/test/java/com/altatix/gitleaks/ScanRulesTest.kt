package com.altatix.gitleaks

import java.nio.file.Path
import java.util.Base64
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class ScanRulesTest {
    private val pat = "ghp_aB3dE5fG7hJ9kL1mN3pQ5rS7tU9vW1xY3z5A"
    private val aws = "AKIAIOSFODNN7EXAMPLQ"

    private fun rule(extra: String) = SecretScanner(ScanConfig.parse("[[rules]]\nid = \"r\"\n$extra"))

    @Test
    fun `allowlist checks combine with OR and with AND`() {
        fun sizes(condition: String): List<Int> {
            val scanner = rule(
                "regex = '''tok_[a-z0-9]{8}'''\n[[allowlists]]\ncondition = \"$condition\"\n" +
                    "paths = ['''^test/''']\nregexes = ['''fake''']\n",
            )
            return listOf("test/a" to "tok_fake1234", "test/a" to "tok_real1234", "src/a" to "tok_fake1234")
                .map { (path, text) -> scanner.scan(text, path).size }
        }
        assertEquals(listOf(0, 0, 0), sizes("or"))
        assertEquals(listOf(0, 1, 1), sizes("&&"))
    }

    @Test
    fun `allowlist regexes and stopwords look at their target`() {
        fun found(allowlist: String) =
            rule("regex = '''key=([a-z0-9]{8})'''\nsecretGroup = 1\n[[rules.allowlists]]\n$allowlist\n")
                .scan("key=abcd1234 # sample", "a.txt").size
        assertEquals(1, found("regexes = ['''^key=''']"))
        assertEquals(0, found("regexes = ['''^abcd''']"))
        assertEquals(0, found("regexTarget = \"match\"\nregexes = ['''^key=''']"))
        assertEquals(1, found("regexTarget = \"match\"\nregexes = ['''sample''']"))
        assertEquals(0, found("regexTarget = \"line\"\nregexes = ['''sample''']"))
        assertEquals(0, found("stopwords = [\"CD12\"]"))
        assertEquals(1, found("stopwords = [\"sample\"]"))
    }

    @Test
    fun `each decoder finds the secret, and a secret encoded twice`() {
        val hex = pat.toByteArray().joinToString("") { "%02x".format(it) }
        val encodings = mapOf(
            "percent" to pat.toByteArray().joinToString("") { "%%%02X".format(it) },
            "unicode" to pat.map { "\\u%04x".format(it.code) }.joinToString(""),
            "hex" to hex,
        )
        for ((label, encoded) in encodings) {
            val f = SecretScanner.default().scan("x = $encoded\n", "a.txt").single()
            assertEquals(listOf(pat, "decoded:$label", "decode-depth:1", "5", "${4 + encoded.length}"),
                listOf(f.secret) + f.tags.drop(2) + listOf("${f.startColumn}", "${f.endColumn}"))
        }
        val codePoints = pat.map { "U+%04X".format(it.code) }.joinToString(" ")
        assertEquals(listOf(pat), SecretScanner.default().scan("x = $codePoints", "a.txt").map { it.secret })

        val twice = Base64.getEncoder().encodeToString(hex.toByteArray())
        val f = SecretScanner.default().scan("x = $twice\n", "a.txt").single()
        assertEquals(listOf("decoded:hex", "decoded:base64", "decode-depth:2"), f.tags.drop(2))
        assertEquals(5 to 4 + twice.length, f.startColumn to f.endColumn)
        assertTrue(SecretScanner(options = ScanOptions(maxDecodeDepth = 1)).scan("x = $twice\n", "a.txt").isEmpty())
        val binary = Base64.getEncoder().encodeToString(ByteArray(24) { (it * 11).toByte() })
        assertTrue(SecretScanner.default().scan("x = $binary\n", "a.txt").isEmpty())
    }

    @Test
    fun `positions are lines and UTF-8 columns`() {
        val found = SecretScanner.default().scan("é\uD83D\uDE00 $aws\nab $aws", "a.txt")
        assertEquals(listOf(listOf(0, 0, 8, 27), listOf(1, 1, 5, 24)),
            found.map { listOf(it.startLine, it.endLine, it.startColumn, it.endColumn) })
        val key = "-----BEGIN PRIVATE KEY-----\nMIIBOgIBAAJBAKj34Gkx\n-----END PRIVATE KEY-----"
        val block = SecretScanner.default().scan(Fragment("x\n$key\n", "a.txt", startLine = 10)).single()
        assertEquals(listOf(11, 13, 2, 26), listOf(block.startLine, block.endLine, block.startColumn, block.endColumn))
    }

    @Test
    fun `a secret at the entropy threshold is dropped`() {
        val found = rule("regex = '''val=([a-z]+)'''\nentropy = 2.0\n").scan("val=abcd\nval=abcde", "a.txt")
        assertEquals(listOf("abcde"), found.map { it.secret })
    }

    @Test
    fun `ignore entries normalise their file part`() {
        val list = IgnoreList.parse(" dir\\a.env:r:3 \n# note\n\nabc:dir\\b.env:r:4\nc:\\x:y:z:w\n")
        assertEquals(setOf("dir/a.env:r:3", "abc:dir/b.env:r:4", "c:\\x:y:z:w"), list.fingerprints)
        val f = Finding("r", "", 4, 4, 1, 2, "", "", "s", "dir/b.env", commit = "abc", fingerprint = "abc:dir/b.env:r:4")
        assertTrue(list.ignores(f))
        assertTrue(list.ignores(f.copy(file = "dir/a.env", startLine = 3, fingerprint = "")))
        assertFalse(list.ignores(f.copy(commit = "")))
    }

    @Test
    fun `a baseline rejects other shapes and compares redacted findings without secrets`() {
        for (json in listOf("{}", "[1]", "[{\"StartLine\": 1.5}]", "[{\"RuleID\": 3}]", "[{\"Tags\": \"x\"}]", "[{")) {
            val e = assertFailsWith<IllegalArgumentException> { Baseline.parse(json, "b.json") }
            assertEquals("the format of the file b.json is not supported", e.message)
        }
        assertFailsWith<IllegalArgumentException> { Baseline.load(Path.of("no-such-baseline.json")) }
        assertTrue(Baseline.parse("null").findings.isEmpty())
        val baseline = Baseline.parse("""[{"ruleid": "r", "SECRET": "s1", "Match": "s1", "File": "f"}]""")
        val f = Finding("r", "", 0, 0, 0, 0, "", "s2", "s2", "f")
        assertTrue(baseline.isNew(f))
        assertFalse(baseline.isNew(f, redact = 50))
        assertFalse(baseline.isNew(f.copy(match = "s1", secret = "s1")))
    }

    @Test
    fun `redaction masks the secret wherever it stands`() {
        val f = Finding("r", "", 0, 0, 0, 0, "k=abcde;abcde", "k=abcde", "abcde", "f")
        assertSame(f, f.redacted(0))
        val half = f.redacted(50)
        assertEquals(listOf("abc...", "k=abc...;abc...", "k=abc..."), listOf(half.secret, half.line, half.match))
        val full = f.redacted(100)
        assertEquals(listOf("REDACTED", "k=REDACTED;REDACTED"), listOf(full.secret, full.line))
    }
}
