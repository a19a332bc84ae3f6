// Stand-in for the host IDE (IntelliJ Platform): file editors and documents.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent

interface FileEditor : Disposable {
  fun getComponent(): JComponent
  fun getName(): String
  fun getFile(): VirtualFile?
}

interface FileEditorProvider {
  fun accept(project: Project, file: VirtualFile): Boolean
  fun createEditor(project: Project, file: VirtualFile): FileEditor
  fun getEditorTypeId(): String
}

class TextEditor internal constructor(val editor: EditorImpl) : FileEditor {
  override fun getComponent() = editor.component
  override fun getName() = "Text"
  override fun getFile() = editor.virtualFile
  override fun dispose() = Disposer.dispose(editor.disposable)
}

/**
 * Carries no old or new file or editor, unlike IntelliJ's event.
 */
class FileEditorManagerEvent

interface FileEditorManagerListener {
  fun fileOpened(source: FileEditorManager, file: VirtualFile) = Unit
  fun fileClosed(source: FileEditorManager, file: VirtualFile) = Unit
  fun selectionChanged(event: FileEditorManagerEvent) = Unit

  companion object {
    @JvmField val FILE_EDITOR_MANAGER = Topic.create("file editors", FileEditorManagerListener::class.java)
  }
}

class FileEditorManager(private val project: Project) {
  private val open = LinkedHashMap<VirtualFile, List<FileEditor>>()
  @Volatile private var selected: VirtualFile? = null
  private val publisher get() = project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)

  val openFiles: Array<VirtualFile> get() = synchronized(open) { open.keys.toTypedArray() }
  val selectedFiles: Array<VirtualFile> get() = listOfNotNull(selected).toTypedArray()
  val selectedTextEditor: Editor? get() = selected?.let(::getEditors)?.firstNotNullOfOrNull { (it as? TextEditor)?.editor }

  fun getEditors(file: VirtualFile): Array<FileEditor> = synchronized(open) { open[file].orEmpty().toTypedArray() }

  fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor> {
    if (synchronized(open) { file !in open }) {
      // Each file gets a TextEditor whether or not a provider accepts it, and EditorImpl throws
      // for directories; IntelliJ chooses editors only from accepting providers.
      val editors = listOf(TextEditor(EditorImpl(project, file))) + ApplicationManager.getApplication().extensions("com.intellij.fileEditorProvider")
        .map { it as FileEditorProvider }.filter { it.accept(project, file) }.map { it.createEditor(project, file) }
      synchronized(open) { open[file] = editors }
      publisher.fileOpened(this, file)
    }
    if (focusEditor || selected == null) select(file)
    return getEditors(file)
  }

  fun closeFile(file: VirtualFile) {
    synchronized(open) { open.remove(file) }?.forEach(Disposer::dispose) ?: return
    publisher.fileClosed(this, file)
    if (selected == file) select(openFiles.lastOrNull())
  }

  private fun select(file: VirtualFile?) {
    val old = selected
    selected = file
    if (old != file) publisher.selectionChanged(FileEditorManagerEvent())
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): FileEditorManager = project.service()
  }
}

class FileDocumentManager {
  private val documents = ConcurrentHashMap<VirtualFile, Document>()

  /**
   * Documents are read as UTF-8 once and are not reloaded when the file changes on disk, unlike
   * IntelliJ.
   */
  fun getDocument(file: VirtualFile): Document? =
    if (file.isDirectory || !file.isValid) null else documents.getOrPut(file) { Document(VfsUtilCore.loadText(file)) }

  fun getCachedDocument(file: VirtualFile): Document? = documents[file]

  companion object {
    @JvmStatic fun getInstance(): FileDocumentManager = service()
  }
}
