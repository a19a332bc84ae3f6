package com.android.studio.ml.bot.context

import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.jewel.ui.icon.IntelliJIconKey

/**
 * Represents a kind of context that can be included with a chat query.
 *
 * Added to EP_NAME (com.android.sml.chatContextProvider EP).
 */
interface ChatContextProvider {
  /** Information about this provider for display in chat UX. If null, not shown in the UX. */
  val contextDrawerDisplayInfo: Companion.ContextDrawerDisplayInfo?

  /**
   * Provides a list of context pieces for the specified project.
   *
   * @param project The IntelliJ Project from which to get the active context.
   * @param excludeFiles Whether file-based context should be left out.
   */
  fun getContext(project: Project, excludeFiles: Boolean = false): Collection<ContextPiece> {
    // Providers that do not override this contribute no pieces and only supply display info.
    return emptyList()
  }

  /** Represents a piece of context. */
  sealed interface ContextPiece {
    /**
     * Returns a collection of all files used to derive this context piece. Should be empty if no
     * files were used in its derivation.
     */
    val filesUsed: Collection<VirtualFile>
  }

  /** Represents a piece of context from a file. */
  data class FileContextPiece(val file: Prompt.ContextFile) : ContextPiece {
    /**
     * A file piece always reports exactly one file, the one it wraps.
     */
    override val filesUsed: List<VirtualFile> = listOf(file.virtualFile)
  }

  /** Represents a piece of context from text. */
  data class TextContextPiece(
    val text: String,
    override val filesUsed: List<VirtualFile>,
  ) : ContextPiece

  companion object {
    /**
     * This ID must match the extension point registration, or no providers are found.
     */
    val EP_NAME: ExtensionPointName<ChatContextProvider> =
      ExtensionPointName.create("com.android.sml.chatContextProvider")

    /** Returns all registered [ChatContextProvider] instances. */
    fun getProviders(): List<ChatContextProvider> = EP_NAME.extensionList

    /** Returns all [ChatContextProvider] pieces of context for the given [Project]. */
    fun getContext(project: Project): List<ContextPiece> =
      getContextFilesByProvider(project)
        .flatMap { (_, contextPieces) -> contextPieces }

    /** Returns each [ChatContextProvider] paired with its pieces of context for the given [Project]. */
    fun getContextFilesByProvider(
      project: Project
    ): List<Pair<ChatContextProvider, Iterable<ContextPiece>>> =
      getProviders().map { it to it.getContext(project) }

    /** Information to display in the context drawer. */
    data class ContextDrawerDisplayInfo(val name: String, val icon: IntelliJIconKey)
  }
}
