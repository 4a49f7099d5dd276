package com.altatix.gitleaks

import java.nio.file.Files
import java.nio.file.Path

/** A [path]-extend, resolved on the filesystem against a working directory. */
internal class FileExtends(private val workingDir: Path, private val confineTo: Path?) : ExtendResolver {
    override fun read(path: String): String {
        // Relative paths resolve against workingDir; an absolute path replaces it entirely.
        val target = workingDir.resolve(path).normalize()
        // Refuse targets that end up outside confineTo.
        if (confineTo != null &&
            !target.toAbsolutePath().normalize().startsWith(confineTo.toAbsolutePath().normalize())
        ) {
            // Compared on normalized absolute paths, so "../" segments cannot slip past the prefix
            // check.
            throw InvalidConfigException("'$path' is outside $confineTo")
        }
        // Directories and missing paths both fail here, before any read is attempted.
        if (!Files.isRegularFile(target))
            throw InvalidConfigException("no file at '$path'")
        return Files.readString(target)
    }
}
