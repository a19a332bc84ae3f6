// Stand-in for Jewel: the platform icon keys the plug-in uses.
package org.jetbrains.jewel.ui.icons

import org.jetbrains.jewel.ui.icon.IntelliJIconKey

object AllIconsKeys {
  object Actions {
    val Close = IntelliJIconKey("actions/close.svg", 0xFF6C707E)
  }
}
