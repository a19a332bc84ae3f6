// Stand-in for the host IDE (IntelliJ Platform): tool window contents.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

class Content internal constructor(val component: JComponent?, val displayName: String?) : Disposable {
  private var disposer: Disposable? = null

  fun setDisposer(disposer: Disposable) {
    this.disposer = disposer
  }

  override fun dispose() {
    disposer?.let(Disposer::dispose)
  }
}

class ContentManager(private val parent: Disposable) {
  val contents = CopyOnWriteArrayList<Content>()

  fun addContent(content: Content) {
    contents += content
    Disposer.register(parent, content)
  }
}

object ContentFactory {
  @JvmStatic fun getInstance() = this

  /**
   * isLockable is ignored here; IntelliJ makes the content pinnable with it.
   */
  fun createContent(component: JComponent?, displayName: String?, isLockable: Boolean) = Content(component, displayName)
}
