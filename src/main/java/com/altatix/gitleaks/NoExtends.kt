package com.altatix.gitleaks

/** An [ExtendResolver] that refuses every path. */
object NoExtends : ExtendResolver {
  /**
   * Throws instead of returning text, so a config that extends another fails loudly when no reader
   * was given.
   */
  override fun read(path: String): String =
    throw InvalidConfigException("unable to read extended config '$path': no reader given")
}
