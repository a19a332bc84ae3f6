package com.android.studio.ml.bot

import androidx.compose.ui.text.TextRange
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.studio.ml.bot.context.ChatContextProvider
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryReference
import com.android.studio.ml.bot.verified.VerifiedResponseHandler
import com.android.studio.ml.prompting.lastMessage
import com.android.studio.ml.prompting.queryString
import com.android.studio.ml.prompting.toContextFileOrNull
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.PromptBuilder
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import org.jetbrains.annotations.VisibleForTesting

/**
 * Data source for the bot chat window
 */
interface BotModel {
  val history: List<SmlConversation>
  val historyCleared: Flow<Unit>
  val conversationFlow: SharedFlow<SmlConversation>

  suspend fun converseAndPersist(
    query: String,
    project: Project,
    contextDrawerState: ContextDrawerState?,
    modelProvider : ModelProvider,
    verifiedResponseHandler: VerifiedResponseHandler? = null,
    displayText: String = query,
    attachments: List<Attachment> = emptyList(),
    inlineReferenceRanges: List<TextRange> = emptyList(),
  )

  suspend fun converseAndPersist(
    prompt: Prompt,
    project: Project,
    modelProvider : ModelProvider,
    verifiedResponseHandler: VerifiedResponseHandler? = null,
    displayText: String = prompt.lastMessage().queryString()
  )

  suspend fun converseAndPersist(
    query: String,
    response: String,
    responseChunkFactory: () -> SmlConversation.ResponseChunk = {
      SmlConversation.TextChunk(response, SmlMetadata.NONE, false, emptyList())
    },
  )

  fun runHallucinationDetector(
    project: Project,
    responseChunks: List<SmlConversation.ResponseChunk>
  )

  @VisibleForTesting
  fun makePrompt(
    project: Project,
    contextDrawerState: ContextDrawerState?,
    query: String,
    attachments: List<Attachment>,
  ): Prompt {
    // Drawer context is used only when both flags are on and a drawer state is given. Otherwise
    // the provider supplies the context.
    val context =
      if (StudioBotFlags.isComposeToolWindowUiEnabled && StudioBotFlags.isContextAttachmentEnabled && contextDrawerState != null) {
        contextDrawerState.getGeminiContext(project)
      } else {
        ChatContextProvider.getContext(project)
      }

    val appSettings = ApplicationManager.getApplication().service<StudioBotAppSettings>()
    // If context sharing is disabled, any context piece that used files throws
    // IllegalStateException.
    if (!appSettings.isContextSharingEnabled(project)) {
        // Check if any files are being used in the context
        if (context.any { it.filesUsed.isNotEmpty() }) {
          error("Files were included despite context-sharing being disabled")
        }
    }

    val builder = PromptBuilderImpl(project)

    // For consecutive model chunks (e.g. those sent from the server to
    // stream the model response), combine into a single model message.
    val modelMessageBuffer = mutableListOf<SmlConversation>()

    val contextFiles = context.filterIsInstance<ChatContextProvider.FileContextPiece>()
    val facts = context.filterIsInstance<ChatContextProvider.TextContextPiece>()

    // Excluded files are dropped before counting. Files that toContextFileOrNull cannot convert
    // are dropped too.
    val attachedFiles = attachments.filterIsInstance<Attachment.TextFile>().filterNot {
      StudioBot.getInstance().aiExcludeService(project).isFileExcluded(it.path)
    }.mapNotNull { it.toContextFileOrNull() }

    if (attachedFiles.isNotEmpty()) {
      // The chip count covers only the files that survived exclusion and conversion.
      val metadata = ChatBotEvent.QueryBoxEventMetadata(QueryReference.Category.FILES.toString(), attachedChipsCount = attachedFiles.size)
      MetricsReporter.getInstance().logChatBotEvent(
        ChatBotEvent.QueryBoxEvent(ChatBotEvent.QueryBoxEventType.QUERY_WITH_CONTEXT_SUBMITTED, metadata)
      )
    }
    val userFiles = contextDrawerState?.userFiles?.mapNotNull { it.toContextFileOrNull() } ?: emptyList()

    // The context message is added only when there is something to put in it. Its order is drawer
    // or provider files, then facts, then attached files, then user files.
    if (context.isNotEmpty() || attachedFiles.isNotEmpty() || userFiles.isNotEmpty()) {
      builder.context {
        files(contextFiles.map { it.file })
        facts.forEach { fact ->
          text(fact.text, fact.filesUsed)
        }
        files(attachedFiles)
        files(userFiles)
      }
    }
    // Model chunks are buffered and flushed as one model message when an EndOfMessage or the next
    // Request arrives. Chunks still buffered when history ends are not appended here.
    for (entry in history) {
      when(entry) {
        is SmlConversation.TextChunk -> {
          // Verified text chunks are kept out of the prompt. Only unverified text and code chunks
          // are sent back to the model.
          if (!entry.verified)
            modelMessageBuffer.add(entry)
        }
        is SmlConversation.CodeChunk -> modelMessageBuffer.add(entry)
        is SmlConversation.EndOfMessage -> {
          builder.appendChunksFrom(modelMessageBuffer)
        }
        is SmlConversation.Request -> {
          // Flush before adding the user message so the previous model reply stays ahead of this
          // request in the prompt.
          builder.appendChunksFrom(modelMessageBuffer)
          builder.userMessage {
            text(entry.text)
            entry.attachments.filterIsInstance<ImageAttachment>().forEach { attachment ->
              (attachment.painter.value as? LoadablePainter.Loaded)?.let {
                blob(it.imageBytes, attachment.mimeType)
              }
            }
          }
        }
      }
    }

    builder.userMessage {
      text(query)
      for (attachment in attachments) {
        when (attachment) {
          is Attachment.InMemoryImage  -> {
            // An in-memory image must already be loaded. Otherwise this cast throws
            // ClassCastException.
            val painter = attachment.painter.value as LoadablePainter.Loaded
            blob(
              painter.imageBytes,
              attachment.mimeType,
              extraData = mutableMapOf<String, Any>(
                "AttachmentPainter" to painter.painter,
                "AttachmentId" to attachment.id,
              ).apply {
                attachment.path?.let { path -> put("AttachmentPath", path) }
              }
            )
          }
          is Attachment.Image -> {
            val painter = attachment.painter.value as LoadablePainter
            // Images that are not loaded yet are logged and skipped rather than failing the whole
            // prompt.
            if (painter is LoadablePainter.Loaded) {
              val loaded = attachment.painter.value as LoadablePainter
              check(loaded is LoadablePainter.Loaded) { "Only loaded images can be serialized." }
              blob(
                loaded.imageBytes,
                attachment.mimeType,
                extraData = mapOf(
                  "AttachmentPainter" to loaded.painter,
                  "AttachmentId" to attachment.id,
                  "AttachmentPath" to attachment.path,
                )
              )
            } else {
              Logger.getInstance(PromptBuilder.UserMessageBuilder::class.java)
                .info("Ignoring non-loaded image attachment:\n$attachment")
            }
          }
          is Attachment.TextFile -> {}
          else -> {}
        }
      }
    }

    // If the prompt used any files, the user must have allowed context sharing.
    val prompt = builder.build()
    // This second check runs on the built prompt. Files count if any chunk reports files used, or
    // if a context message holds a file not attached by the user. User-attached files alone do not
    // require context permission.
    val filesUsed = prompt.messages.any {
      it.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
      (it is Prompt.ContextMessage && it.files.any { file -> !file.attachedByUser })
    }
    if (filesUsed && !StudioBot.getInstance().isContextAllowed(project)) {
      error("User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context.")
    }
    return prompt
  }

  fun clearHistory()
}
