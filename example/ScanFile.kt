import com.altatix.gitleaks.Fragment
import com.altatix.gitleaks.ScanConfig
import com.altatix.gitleaks.SecretScanner
import java.nio.file.Files
import java.nio.file.Path

/** Scans the file named by the first argument with the built-in rules, or with the TOML config named by the second. */
fun main(args: Array<String>) {
    val file = Path.of(args[0])
    val config = if (args.size > 1) ScanConfig.load(Path.of(args[1])) else ScanConfig.default()
    val fragment = Fragment(Files.readString(file), file.toString(), startLine = 1)
    for (finding in SecretScanner(config).scan(fragment)) {
        println("${finding.ruleId} ${finding.file}:${finding.startLine} ${finding.secret}")
    }
}
