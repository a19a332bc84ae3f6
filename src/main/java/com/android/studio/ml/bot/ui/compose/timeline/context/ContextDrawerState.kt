/*
 * Holds the context drawer's state in Compose snapshot state, so the UI recomposes when the
 * attached files or the provider list change. getGeminiContext reads that list on demand.
 */
package com.android.studio.ml.bot.ui.compose.timeline.context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.studio.ml.bot.context.ChatContextProvider
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.intellij.openapi.project.Project

class ContextDrawerState {
  var userFiles: List<Attachment.TextFile> by mutableStateOf(emptyList())

  /** Null while context sharing is off. */
  var geminiProviders: List<ContextProviderWithFiles>? by mutableStateOf(null)

  /**
   * A null list counts as empty. Each enabled provider's pieces are concatenated in list order.
   */
  fun getGeminiContext(project: Project): List<ChatContextProvider.ContextPiece> =
    geminiProviders.orEmpty().filter { it.isEnabled }.flatMap { it.provider.getContext(project) }

  data class ContextProviderWithFiles(
    val provider: ChatContextProvider,
    val files: List<Attachment.TextFile>,
    val isEnabled: Boolean,
  )
}
