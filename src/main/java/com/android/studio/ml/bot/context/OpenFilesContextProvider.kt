/*
 * Offers the files open in the editor as chat context pieces. It returns nothing when files are
 * excluded or the project hasn't allowed context sharing.
 */
package com.android.studio.ml.bot.context

import com.android.studio.ml.bot.context.ChatContextProvider.Companion.ContextDrawerDisplayInfo
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import org.jetbrains.jewel.ui.icon.IntelliJIconKey

/** The files open in the editor, the selected one first; none without the project's consent. */
class OpenFilesContextProvider : ChatContextProvider {
  override val contextDrawerDisplayInfo = ContextDrawerDisplayInfo("Open files", IntelliJIconKey("fileTypes/text.svg", 0xFF6C707E))

  override fun getContext(project: Project, excludeFiles: Boolean): Collection<ChatContextProvider.ContextPiece> {
    val bot = StudioBot.getInstance()
    // Both checks come before any editor lookup, so with no consent nothing about open files is
    // read.
    if (excludeFiles || !bot.isContextAllowed(project)) return emptyList()
    val editors = FileEditorManager.getInstance(project)
    val excluder = bot.aiExcludeService(project)
    // distinct keeps first occurrences, so selected files stay at the front; invalid files and
    // files the AI exclude service rejects are left out.
    return (editors.selectedFiles + editors.openFiles).distinct().filter { it.isValid && !excluder.isFileExcluded(it) }
      .map { ChatContextProvider.FileContextPiece(Prompt.ContextFile(it)) }
  }
}
