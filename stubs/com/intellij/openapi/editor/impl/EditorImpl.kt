// Stand-in for the host IDE (IntelliJ Platform): text editor.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.JTextArea

class EditorImpl(project: Project?, val virtualFile: VirtualFile) : Editor {
  val document = FileDocumentManager.getInstance().getDocument(virtualFile) ?: throw IllegalArgumentException("$virtualFile has no text")
  override val caretModel = CaretModel(document)
  val disposable = Disposer.newDisposable().also { d -> project?.let { Disposer.register(it, d) } }

  val component: JComponent by lazy {
    // Typing edits the shared document directly, outside the write action IntelliJ requires for
    // document changes.
    JScrollPane(JTextArea(document.swing).apply { caretPosition = caretModel.offset; addCaretListener { caretModel.offset = it.dot } })
  }
}
