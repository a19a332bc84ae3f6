// Stand-in for the Android IDE host: feature flags from system properties `studio.flag.<name>`.
package com.android.tools.idea.flags

class Flag(name: String, private val default: Boolean) {
  private val key = "studio.flag.${name.lowercase()}"
  @Volatile private var overridden: Boolean? = null

  fun get(): Boolean = overridden ?: System.getProperty(key)?.toBoolean() ?: default

  fun override(value: Boolean) { overridden = value }

  fun clearOverride() { overridden = null }
}

object StudioFlags {
  val COMPOSE_PREVIEW_GENERATE_EXTRA_PARAMETER_CONTEXT = Flag("COMPOSE_PREVIEW_GENERATE_EXTRA_PARAMETER_CONTEXT", true)
  val COMPOSE_PREVIEW_GENERATE_PREVIEW = Flag("COMPOSE_PREVIEW_GENERATE_PREVIEW", true)
}
