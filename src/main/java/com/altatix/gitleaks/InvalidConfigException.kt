package com.altatix.gitleaks

/** A gitleaks configuration that cannot be used; the message says what is wrong. */
class InvalidConfigException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
