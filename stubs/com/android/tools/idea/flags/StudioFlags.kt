// Stand-in for the Android IDE host: feature flags from system properties `studio.flag.<name>`.
package com.android.tools.idea.flags

class Flag<T : Any>(name: String, private val default: T, private val parse: (String) -> T) {
  private val key = "studio.flag.${name.lowercase()}"
  @Volatile private var overridden: T? = null

  fun get(): T = overridden ?: System.getProperty(key)?.let(parse) ?: default

  fun override(value: T) { overridden = value }

  fun clearOverride() { overridden = null }
}

object StudioFlags {
  private fun flag(name: String) = Flag(name, true) { it.toBoolean() }

  val COMPOSE_PREVIEW_GENERATE_EXTRA_PARAMETER_CONTEXT = flag("COMPOSE_PREVIEW_GENERATE_EXTRA_PARAMETER_CONTEXT")
  val COMPOSE_PREVIEW_GENERATE_PREVIEW = flag("COMPOSE_PREVIEW_GENERATE_PREVIEW")
}
