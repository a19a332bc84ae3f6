/*
 * Opens `.journey` files in a Compose editor and saves every edit back to them. readJourney parses
 * the text into a JourneyModel, and the view and JourneyFileUpdater share that one model. Each
 * edit changes the model first and then rewrites the whole file from the model inside a write
 * command. The saved text holds only the name, description and action lines, so any other lines in
 * the file are not kept once a save happens.
 */
package com.android.studio.ml.journeys.view

import androidx.compose.ui.awt.ComposePanel
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile

/**
 * Edits `*.journey` files: line `name: ...`, line `description: ...`, then one `- action` line per action.
 */
class JourneysFileEditorProvider : FileEditorProvider {
  /**
   * The suffix check is case-sensitive, so `a.JOURNEY` is not accepted.
   */
  override fun accept(project: Project, file: VirtualFile) = !file.isDirectory && file.name.endsWith(".journey")

  override fun createEditor(project: Project, file: VirtualFile): FileEditor {
    // The file is parsed only here, when the editor opens, and the same model instance goes to
    // both the view and the updater.
    val model = readJourney(file)
    val view = JourneysEditorViewImpl(model, JourneyFileUpdater(project, file, model))
    return object : FileEditor {
      // Made when first shown, on the UI thread as Compose requires.
      private val panel by lazy { ComposePanel().apply { setContent { view.Content() } } }
      override fun getComponent() = panel
      override fun getName() = "Journey"
      override fun getFile() = file
      override fun dispose() = Unit // the panel ends its composition when removed from the UI
    }
  }

  override fun getEditorTypeId() = "journey-editor"
}

/**
 * Example: "name: Login\ndescription: Sign in\n- open app\n-tap" gives name "Login", description
 * "Sign in" and actions ["open app", "tap"].
 */
internal fun readJourney(file: VirtualFile): JourneyModel {
  val lines = VfsUtilCore.loadText(file).lines()
  // Only the first line starting with the key counts, and the value is everything after its first
  // colon, so "name: a:b" gives "a:b". A missing key gives "".
  fun field(key: String) = lines.firstOrNull { it.startsWith("$key:") }?.substringAfter(':')?.trim().orEmpty()
  // Any line starting with a dash is an action: the dash is removed and the rest is trimmed, so
  // "---" gives "--".
  return JourneyModel(field("name"), field("description"), lines.filter { it.startsWith("-") }.map { it.substring(1).trim() })
}

/** Applies each edit to the model and writes the model back to the file. */
internal class JourneyFileUpdater(val project: Project, val file: VirtualFile, val model: JourneyModel) : JourneysEditorListener {
  override fun nameTextUpdated(text: String) = save { model.name.value = text }
  override fun descriptionTextUpdated(text: String) = save { model.description.value = text }
  override fun addNewActionWithText(text: String) = edit { add(text) }
  /**
   * An out-of-range index changes nothing, but the file is still rewritten.
   */
  override fun actionValueUpdated(index: Int, text: String) = edit { if (index in indices) set(index, text) }
  override fun removeAction(index: Int) = edit { if (index in indices) removeAt(index) }
  override fun moveAction(fromIndex: Int, toIndex: Int) = edit {
    // The item is removed first and toIndex is then clamped to the shortened list. For example,
    // [a,b,c] moved from 0 to 2 or to 5 gives [b,c,a].
    if (fromIndex in indices) removeAt(fromIndex).let { add(toIndex.coerceIn(0, size), it) }
  }

  /**
   * The change is applied to a copy, which is then assigned, so the list already held in the model
   * is never mutated in place.
   */
  private fun edit(change: MutableList<String>.() -> Unit) =
    save { model.actionValueList.value = model.actionValueList.value.toMutableList().apply(change) }

  /**
   * The change runs before the text is built, so the file always matches the model after the edit.
   * With actions a and b, the text is "name: X\ndescription: Y\n- a\n- b\n".
   */
  private fun save(change: () -> Unit) {
    change()
    val text = "name: ${model.name.value}\ndescription: ${model.description.value}\n" +
      model.actionValueList.value.joinToString("") { "- $it\n" }
    // The platform requires VFS writes to run inside a write action; this call also makes the save
    // an undoable command.
    WriteCommandAction.runWriteCommandAction(project) { VfsUtil.saveText(file, text) }
  }
}
