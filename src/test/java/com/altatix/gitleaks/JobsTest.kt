package com.altatix.gitleaks

import java.nio.file.Path
import java.util.Base64
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** One test a job that the library offers its callers, through the public API. */
class JobsTest {
    private val aws = "AKIAIOSFODNN7EXAMPLQ"
    private val pat = "ghp_aB3dE5fG7hJ9kL1mN3pQ5rS7tU9vW1xY3z5A"

    @Test
    fun `scans with the built-in ruleset`() {
        val key = "-----BEGIN RSA PRIVATE KEY-----\nMIIBOgIBAAJBAKj34GkxFhD90vcNLYLInFEX6Ppy1tPf9C\n-----END RSA PRIVATE KEY-----"
        val text = "id = $aws\nuse $pat\npassword = \"Xq7v9LmP2rT8wZ4k\"\npassword = \"changeme\"\n$key\nordinary words\n"
        val found = SecretScanner.default().scan(text, "app.env")
        assertEquals(
            listOf(
                Triple("aws-access-key-id", 0, aws), Triple("github-pat", 1, pat),
                Triple("private-key", 4, key), Triple("generic-api-key", 2, "Xq7v9LmP2rT8wZ4k"),
            ),
            found.map { Triple(it.ruleId, it.startLine, it.secret) },
        )
        assertTrue(SecretScanner().scan("nothing to see in these ordinary words", "a.txt").isEmpty())
        assertSame(ScanConfig.default(), SecretScanner().config)
    }

    @Test
    fun `loads a config that extends another by path`(@TempDir dir: Path) {
        dir.resolve("base.toml").writeText(
            """
            [[rules]]
            id = "base-token"
            regex = '''tok_[a-z0-9]{8}'''
            [[rules]]
            id = "base-off"
            regex = '''off_[a-z0-9]{8}'''
            """.trimIndent(),
        )
        val host = dir.resolve("host.toml")
        host.writeText(
            """
            [extend]
            path = "base.toml"
            disabledRules = ["base-off"]
            [[rules]]
            id = "host-key"
            regex = '''key_[a-z0-9]{8}'''
            [[allowlists]]
            targetRules = ["base-token"]
            stopwords = ["TEST"]
            """.trimIndent(),
        )
        val config = ScanConfig.load(host, dir, confineTo = dir)
        assertEquals(listOf("base-token", "host-key"), config.rules.map { it.id })
        val found = SecretScanner(config).scan("tok_abcd1234 tok_test1234 off_abcd1234 key_abcd1234", "a.txt")
        assertEquals(listOf("tok_abcd1234", "key_abcd1234"), found.map { it.secret })
        val e = assertFailsWith<InvalidConfigException> { ScanConfig.parse("[[rules]]\nid = \"x\"\n") }
        assertEquals("x: both |regex| and |path| are empty, this rule will have no effect", e.message)
    }

    @Test
    fun `applies keywords, secret groups, paths and composite rules`() {
        val config = ScanConfig.parse(
            """
            [[rules]]
            id = "gated"
            regex = '''id_(\d{4})'''
            keywords = ["ZZ"]
            [[rules]]
            id = "env-file"
            path = '''\.env$'''
            [[rules]]
            id = "env-pass"
            path = '''\.env$'''
            regex = '''(pass)=(\w+)'''
            secretGroup = 2
            [[rules]]
            id = "user"
            regex = '''user=(\w+)'''
            skipReport = true
            [[rules]]
            id = "login"
            regex = '''login=(\w+)'''
            [[rules.required]]
            id = "user"
            withinLines = 1
            """.trimIndent(),
        )
        val scanner = SecretScanner(config)
        assertTrue(scanner.scan("id_1234", "a.txt").isEmpty())
        assertEquals(listOf("1234"), scanner.scan("Zz id_1234", "a.txt").map { it.secret })
        assertTrue(scanner.scan("pass=hunter2", "a.txt").isEmpty())
        assertEquals(
            listOf("env-file" to "file detected: prod.env", "env-pass" to "hunter2"),
            scanner.scan("pass=hunter2", "prod.env").map { it.ruleId to (if (it.isFileMatch) it.match else it.secret) },
        )
        val redacted = SecretScanner(config, ScanOptions(redact = 100)).scan("x", "prod.env").single()
        assertEquals("file detected: prod.env", redacted.match)
        val login = scanner.scan("user=ann\nlogin=one\n\n\nlogin=two", "a.txt").single()
        assertEquals("one", login.secret)
        assertEquals(listOf("user" to "ann"), login.required.map { it.ruleId to it.secret })
    }

    @Test
    fun `allowlists and the inline marker suppress findings`() {
        val config = ScanConfig.parse(
            """
            [[rules]]
            id = "tok"
            regex = '''tok_[a-z0-9]{8}'''
            [[rules.allowlists]]
            regexes = ['''^tok_0000''']
            [[allowlists]]
            paths = ['''^fixtures/''']
            """.trimIndent(),
        )
        val text = "tok_abcd1234\ntok_00001234\ntok_efgh5678 # gitleaks:allow\n"
        assertEquals(listOf("tok_abcd1234"), SecretScanner(config).scan(text, "src/a.txt").map { it.secret })
        assertTrue(SecretScanner(config).scan(text, "fixtures/a.txt").isEmpty())
        val unmarked = SecretScanner(config, ScanOptions(ignoreGitleaksAllow = true)).scan(text, "src/a.txt")
        assertEquals(listOf("tok_abcd1234", "tok_efgh5678"), unmarked.map { it.secret })
    }

    @Test
    fun `finds an encoded secret at its original position`() {
        val encoded = Base64.getEncoder().encodeToString(pat.toByteArray())
        val text = "first\nx = $encoded\n"
        val f = SecretScanner.default().scan(text, "a.txt").single()
        assertEquals(listOf("github-pat", pat, "1", "6", "${5 + encoded.length}"),
            listOf(f.ruleId, f.secret, "${f.startLine}", "${f.startColumn}", "${f.endColumn}"))
        assertEquals(listOf("key", "GitHub", "decoded:base64", "decode-depth:1"), f.tags)
        assertTrue(SecretScanner(options = ScanOptions(maxDecodeDepth = 0)).scan(text, "a.txt").isEmpty())
    }

    @Test
    fun `prefers the specific rule, redacts and fingerprints`() {
        val text = "aws_key = \"$aws\"\n"
        val generic = ScanConfig.default().filterRules { it.id == "generic-api-key" }
        assertEquals(listOf(aws), SecretScanner(generic).scan(text, "app.env").map { it.secret })
        val f = SecretScanner(options = ScanOptions(redact = 50)).scan(text, "app.env").single()
        assertEquals("aws-access-key-id", f.ruleId)
        assertEquals("AKIAIOSFOD...", f.secret)
        assertEquals("aws_key = \"AKIAIOSFOD...\"", f.line)
        assertEquals("app.env:aws-access-key-id:0", f.fingerprint)
    }

    @Test
    fun `an ignore list drops the findings it names`(@TempDir dir: Path) {
        val file = dir.resolve(".gitleaksignore")
        file.writeText("# known\napp.env:aws-access-key-id:0\n")
        val found = SecretScanner(options = ScanOptions(ignore = IgnoreList.load(file))).scan("$aws\n$pat\n", "app.env")
        assertEquals(listOf("github-pat"), found.map { it.ruleId })
    }

    @Test
    fun `a baseline keeps only new findings, and neither it nor the config is scanned`(@TempDir dir: Path) {
        val text = "a = $aws\n"
        val old = SecretScanner.default().scan(text, "app.env").single()
        val report = dir.resolve("report.json")
        report.writeText(
            """[{"RuleID": "${old.ruleId}", "Description": "${old.description}", "StartLine": 0, "EndLine": 0,
            "StartColumn": ${old.startColumn}, "EndColumn": ${old.endColumn}, "Match": "$aws", "Secret": "$aws",
            "File": "app.env", "Entropy": ${old.entropy}, "Tags": ["key"], "Fingerprint": "${old.fingerprint}"}]""",
        )
        val options = ScanOptions(baseline = Baseline.load(report), baselinePath = report.toString())
        val scanner = SecretScanner(options = options)
        assertEquals(listOf(pat), scanner.scan("$text$pat\n", "app.env").map { it.secret })
        assertTrue(scanner.scan(report.readText(), report.toString()).isEmpty())
        val toml = dir.resolve("gitleaks.toml")
        toml.writeText("# e.g. $aws\n[extend]\nuseDefault = true\n")
        val config = ScanConfig.load(toml)
        assertTrue(SecretScanner(config).scan(toml.readText(), toml.toString()).isEmpty())
        assertEquals(1, SecretScanner(config).scan(toml.readText(), "other.toml").size)
    }

    @Test
    fun `findings carry their commit`() {
        val fragment = Fragment(
            "a = $aws\n", "app.env", commitSha = "abc123",
            commitInfo = CommitInfo("Ann", "ann@example.com", "2026-01-02", "add key"),
        )
        val f = SecretScanner.default().scan(fragment).single()
        assertEquals(
            listOf("abc123", "Ann", "ann@example.com", "2026-01-02", "add key", "abc123:app.env:aws-access-key-id:0"),
            listOf(f.commit, f.author, f.email, f.date, f.message, f.fingerprint),
        )
        val allowed = ScanConfig.parse("[extend]\nuseDefault = true\n[[allowlists]]\ncommits = [\" ABC123 \"]\n")
        assertTrue(SecretScanner(allowed).scan(fragment).isEmpty())
    }

    @Test
    fun `oversized text is skipped and a cancelled scan stops`() {
        val big = "a = $aws\n" + "x".repeat(2_000_000)
        assertTrue(SecretScanner(options = ScanOptions(maxTargetMegabytes = 1)).scan(big, "big.txt").isEmpty())
        assertEquals(1, SecretScanner(options = ScanOptions(maxTargetMegabytes = 2)).scan(big, "big.txt").size)
        var asked = 0
        val found = SecretScanner.default().scan(Fragment("$aws $pat", "a.txt")) { asked++ > 0 }
        assertEquals(listOf("aws-access-key-id"), found.map { it.ruleId })
    }
}
