// Stand-in for the host IDE (IntelliJ Platform): diffs.
package com.intellij.diff

import com.intellij.diff.contents.DiffContent
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.project.Project
import java.awt.GraphicsEnvironment
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.*
import javax.swing.border.TitledBorder

object DiffContentFactory {
  @JvmStatic fun getInstance() = this

  fun create(project: Project?, text: String) = DiffContent(text)
}

object DiffManager {
  val shown = CopyOnWriteArrayList<SimpleDiffRequest>()

  @JvmStatic fun getInstance() = this

  /**
   * Unlike IntelliJ's DiffManager, this stub records every request in shown and, unless headless,
   * opens only a plain frame with the two texts side by side.
   */
  fun showDiff(project: Project?, r: SimpleDiffRequest) {
    shown += r
    fun side(t: String, c: DiffContent) = JScrollPane(JTextArea(c.text)).apply { border = TitledBorder(t) }
    if (!GraphicsEnvironment.isHeadless()) SwingUtilities.invokeLater {
      JFrame(r.title).apply { add(JSplitPane(1, side(r.title1, r.content1), side(r.title2, r.content2)).apply { resizeWeight = 0.5 }); setSize(900, 600); isVisible = true }
    }
  }
}
