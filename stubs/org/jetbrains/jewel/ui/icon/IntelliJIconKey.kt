// Stand-in for Jewel: icon keys (path and ARGB colour).
package org.jetbrains.jewel.ui.icon

interface IconKey {
  val color: Long
}

data class IntelliJIconKey(val path: String, override val color: Long) : IconKey
