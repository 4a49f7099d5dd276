package com.altatix.gitleaks

import java.nio.file.Path

/** Fetches the config text an [Extend] points at. */
fun interface ExtendResolver {
    /** The config text at [path]. */
    fun read(path: String): String

    companion object {
        /**
         * Use this resolver when extends must not be followed at all.
         */
        val NONE: ExtendResolver = NoExtends

        /**
         * Reads parents from the filesystem.
         *
         * A [path] resolved against [workingDir]. [confineTo] keeps extensions from straying outside it.
         */
        fun files(workingDir: Path, confineTo: Path? = null): ExtendResolver = FileExtends(workingDir, confineTo)
    }
}
