// Stand-in for the host IDE (IntelliJ Platform): opens links in the browser.
package com.intellij.ui

import java.awt.Desktop
import java.net.URI
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

class BrowserHyperlinkListener : HyperlinkListener {
  override fun hyperlinkUpdate(e: HyperlinkEvent) {
    if (e.eventType != HyperlinkEvent.EventType.ACTIVATED) return
    if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) return
    runCatching { Desktop.getDesktop().browse(e.url?.toURI() ?: URI(e.description)) }
  }

  companion object {
    @JvmField val INSTANCE = BrowserHyperlinkListener()
  }
}
