// Stand-in for the host IDE (IntelliJ Platform): registry keys of plugin.xml; a system property named like a key sets its starting value.
package com.intellij.openapi.util.registry

import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.ConcurrentHashMap

object Registry {
  private val values = ConcurrentHashMap<String, RegistryValue>()

  @JvmStatic fun get(key: String) = values.getOrPut(key) {
    // A system property named like the key, when given, is its starting value.
    val default = ApplicationManager.getApplication().plugin.registry[key] ?: throw IllegalArgumentException("Registry key $key is not declared")
    RegistryValue(System.getProperty(key) ?: default)
  }

  @JvmStatic fun stringValue(key: String) = get(key).asString()
}

class RegistryValue internal constructor(@Volatile private var value: String) {
  fun asString() = value
  fun setValue(value: String) { this.value = value }
}
