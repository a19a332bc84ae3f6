// Stand-in for the host IDE (IntelliJ Platform): extension points.
package com.intellij.openapi.extensions

import com.intellij.openapi.application.ApplicationManager

class ExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T> get() = ApplicationManager.getApplication().extensions(name) as List<T>

  companion object {
    @JvmStatic fun <T : Any> create(name: String) = ExtensionPointName<T>(name)
  }
}
