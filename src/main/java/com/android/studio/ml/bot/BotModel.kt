/*
 * Prepares data for the chat window. The BotModel interface declares the conversation operations
 * and builds prompts by combining context, replayed chat history and the new query. Top-level
 * functions store that history as a sequence of length-delimited protos and restore it into a
 * ConversationBuffer. Flow operators reshape streamed model Content into markdown-sized pieces,
 * and toChunk and createEndOfMessage turn them into response chunks and a closing EndOfMessage.
 * makePrompt reads history in order, so history must alternate requests with response chunks that
 * are closed by an EndOfMessage.
 */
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
import com.android.studio.ml.bot.history.BotHistoryProto
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.studio.ml.bot.history.HistoryPersister
import com.android.studio.ml.bot.parse.CodeBlockAction
import com.android.studio.ml.bot.parse.NameSuggestions
import com.android.studio.ml.bot.parse.TopicRecognizer
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryReference
import com.android.studio.ml.bot.verified.VerifiedResponseHandler
import com.android.studio.ml.prompting.lastMessage
import com.android.studio.ml.prompting.queryString
import com.android.studio.ml.prompting.toContextFileOrNull
import com.android.studio.ml.proto.BotHistoryEntry
import com.android.studio.ml.util.ContentUtils
import com.android.studio.ml.util.MarkdownChunker
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.CitationAction
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.PromptBuilder
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.flow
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

  /**
   * The default factory wraps the whole response in one TextChunk with no metadata, feedback
   * enabled and no topics.
   */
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

  /**
   * Builds the prompt in this order: an optional context message, then the replayed history, then
   * the new user message. Throws IllegalStateException from either context-sharing check when
   * files would be sent without permission.
   */
  @VisibleForTesting
  fun makePrompt(
    project: Project,
    contextDrawerState: ContextDrawerState?,
    query: String,
    attachments: List<Attachment>,
  ): Prompt {
    // The context drawer is used only when both UI flags are on and a drawer is supplied; in every
    // other case the context comes from ChatContextProvider.
    val context =
      if (StudioBotFlags.isComposeToolWindowUiEnabled && StudioBotFlags.isContextAttachmentEnabled && contextDrawerState != null) {
        contextDrawerState.getGeminiContext(project)
      } else {
        ChatContextProvider.getContext(project)
      }

    val appSettings = ApplicationManager.getApplication().service<StudioBotAppSettings>()
    // When context sharing is off, gathered context that names any used file is rejected before
    // anything is built.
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

    // Text-file attachments are dropped if the exclusion service excludes their path. mapNotNull
    // also drops any attachment that cannot become a context file.
    val attachedFiles = attachments.filterIsInstance<Attachment.TextFile>().filterNot {
      StudioBot.getInstance().aiExcludeService(project).isFileExcluded(it.path)
    }.mapNotNull { it.toContextFileOrNull() }

    // The metric is logged only when at least one text file remains after exclusion and
    // conversion.
    if (attachedFiles.isNotEmpty()) {
      val metadata = ChatBotEvent.QueryBoxEventMetadata(QueryReference.Category.FILES.toString(), attachedChipsCount = attachedFiles.size)
      MetricsReporter.getInstance().logChatBotEvent(
        ChatBotEvent.QueryBoxEvent(ChatBotEvent.QueryBoxEventType.QUERY_WITH_CONTEXT_SUBMITTED, metadata)
      )
    }
    val userFiles = contextDrawerState?.userFiles?.mapNotNull { it.toContextFileOrNull() } ?: emptyList()

    // A context message is added only if at least one source is non-empty. Only file and text
    // pieces of the context are copied into it.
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
    // Replays history into alternating user and model messages. For [Request A, Text t1, Code c1,
    // EndOfMessage, Request B], this gives user A, model (t1, c1), user B. Verified text chunks
    // and other chunk kinds are skipped.
    for (entry in history) {
      when(entry) {
        is SmlConversation.TextChunk -> {
          if (!entry.verified)
            modelMessageBuffer.add(entry)
        }
        is SmlConversation.CodeChunk -> modelMessageBuffer.add(entry)
        is SmlConversation.EndOfMessage -> {
          builder.appendChunksFrom(modelMessageBuffer)
        }
        is SmlConversation.Request -> {
          builder.appendChunksFrom(modelMessageBuffer)
          builder.userMessage {
            text(entry.text)
            // Only images whose painter has finished loading are resent; unloaded ones are skipped
            // without logging.
            entry.attachments.filterIsInstance<ImageAttachment>().forEach { attachment ->
              (attachment.painter.value as? LoadablePainter.Loaded)?.let {
                blob(it.imageBytes, attachment.mimeType)
              }
            }
          }
        }
        else -> {}
      }
    }

    // The new query becomes the last user message, with its image attachments as blobs that carry
    // painter, id and path in extraData.
    builder.userMessage {
      text(query)
      for (attachment in attachments) {
        when (attachment) {
          is Attachment.InMemoryImage  -> {
            // An in-memory image must already be loaded; otherwise this cast throws.
            val painter = attachment.painter.value as LoadablePainter.Loaded
            blob(
              painter.imageBytes,
              attachment.mimeType,
              extraData = mutableMapOf<String, Any>(
                "AttachmentPainter" to painter.painter,
                "AttachmentId" to attachment.id,
              ).apply {
                // The path entry is added only when the attachment has a path.
                attachment.path?.let { path -> put("AttachmentPath", path) }
              }
            )
          }
          is Attachment.Image -> {
            val painter = attachment.painter.value
            if (painter is LoadablePainter.Loaded) {
              blob(
                painter.imageBytes,
                attachment.mimeType,
                extraData = mapOf(
                  "AttachmentPainter" to painter.painter,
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
    // Files count as used if any chunk lists used files or a context message holds a file not
    // attached by the user. Files the user attached alone do not need the context permission.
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

public const val MAX_HISTORY_CHAR: Int = 22_000

public val CHAT_GENERATION_CONFIG: GenerationConfig = GenerationConfig(useCache = false)

/** Prefers the older history file while it is still readable. */
@VisibleForTesting
public fun historyStorePath(): Path {
  // Both candidates live under the system caches directory. The choice is made again on every
  // call, so the newer name is used once the older file is gone or unreadable.
  val preGeminiSystemHistoryPath =
    PathManager.getSystemDir().resolve("caches").resolve("studio-bot-history.bin")
  val geminiSystemHistoryPath =
    PathManager.getSystemDir().resolve("caches").resolve("gemini-chat-history.bin")

  return if (Files.isReadable(preGeminiSystemHistoryPath)) {
    preGeminiSystemHistoryPath
  } else {
    geminiSystemHistoryPath
  }
}

/**
 * Each entry is written with a length prefix so the reader can split the stream back into separate
 * entries.
 */
private fun serializeConversations(entries: List<SmlConversation>, output: BufferedOutputStream) {
  val protoEntries: List<BotHistoryEntry> = entries.map { it.toProto() }
  for (protoEntry in protoEntries) {
    protoEntry.writeDelimitedTo(output)
  }
}

private fun deserializeConversations(
  input: BufferedInputStream,
  logger: Logger?,
): List<SmlConversation> {
  val protoEntries: MutableList<BotHistoryEntry> = mutableListOf()
  try {
    // The end of the stream is detected through available() reaching zero. Any IOException
    // discards the whole history rather than keeping a partial one.
    while (input.available() > 0) {
      protoEntries += BotHistoryEntry.parseDelimitedFrom(input)
    }
  } catch (e: IOException) {
    logger?.warn("Unexpected error reading persisted conversation history", e)
    return emptyList()
  }
  if (protoEntries.isEmpty()) {
    logger?.info("Persisted conversation history is empty")
    return emptyList()
  }

  // Close a history that does not end with an end of message.
  val lastEvent = protoEntries.lastOrNull()
  // A history cut off mid-response gets a closing EndOfMessage with no topics and null name
  // suggestions. That way replay and makePrompt see a finished message.
  if (lastEvent != null && lastEvent.kind != BotHistoryEntry.EntryKind.END_OF_MESSAGE) {
    val noActions = SmlConversation.EndOfMessage(SmlMetadata.NONE, emptyList(), null)
    protoEntries += BotHistoryProto.makeChunkProto(noActions)
  }

  return try {
    // Entries that makeSmlConversation maps to null are dropped. Any exception during conversion
    // returns an empty history.
    protoEntries.mapNotNull(BotHistoryProto::makeSmlConversation).toList()
  } catch (e: Exception) {
    logger?.warn("Unexpected error parsing persisted conversation history", e)
    emptyList()
  }
}

/**
 * Deserialization problems are logged only when a loggerClass is given; with null they are
 * silently reduced to an empty history.
 */
public fun <T> newConversationPersister(
  historyStore: Path = historyStorePath(),
  loggerClass: Class<T>? = null,
): HistoryPersister<SmlConversation> {
  val logger = loggerClass?.let { Logger.getInstance(it) }
  return HistoryPersister<SmlConversation>(
    historyStore = historyStore,
    historyName = "ChatConversation",
    serializer = ::serializeConversations,
    deserializer = { input -> deserializeConversations(input, logger) },
  )
}

public fun newPersistedBuffer(
  maxConversations: Int = 16,
  historyStore: Path = historyStorePath(),
  scope: CoroutineScope,
): ConversationBuffer {
  // Reads the stored history synchronously and seeds the buffer with it, then attaches the
  // persister to the buffer's state in the given scope.
  val historyPersister = newConversationPersister(historyStore, BotModel::class.java)
  val history = historyPersister.readPersistedState()
  return ConversationBuffer(maxConversations, history).apply {
    historyPersister.launchPersister(scope, state)
  }
}

/**
 * Requests and response chunks go through separate proto builders; the when has no else branch, so
 * these two kinds cover every SmlConversation.
 */
private fun SmlConversation.toProto(): BotHistoryEntry {
  return when (this) {
    is SmlConversation.Request -> BotHistoryProto.makeRequestProto(this)
    is SmlConversation.ResponseChunk -> BotHistoryProto.makeChunkProto(this)
  }
}

/**
 * Flushes all buffered chunks into one model message and then empties the buffer. An empty buffer
 * adds nothing, so an EndOfMessage followed by a Request does not create an empty model message.
 * Chunk kinds other than text and code are logged and left out.
 */
private fun PromptBuilder.appendChunksFrom(conversationEvents: MutableList<SmlConversation>) {
  if (conversationEvents.isNotEmpty()) {
    modelMessage {
      for (chunk in conversationEvents) {
        when (chunk) {
          is SmlConversation.TextChunk -> text(chunk.text, emptyList())
          is SmlConversation.CodeChunk -> code(chunk.text, chunk.language, emptyList())
          else ->
            Logger.getInstance(BotModel::class.java)
              .warn("Unsupported chunk type: ${chunk::class.simpleName}")
        }
      }
    }
    conversationEvents.clear()
  }
}

@Suppress("UnstableApiUsage")
internal fun Content.TextContent.toChunk(query: String): SmlConversation.ResponseChunk {
  // Missing or non-SmlMetadata values fall back to SmlMetadata.NONE.
  val smlMetadata = (metadata["SML_METADATA"] as? SmlMetadata) ?: SmlMetadata.NONE
  // A single BLOCK citation replaces the whole content with a blocked chunk, even for verified
  // responses.
  if (citations.any { it.action == CitationAction.BLOCK }) {
    return SmlConversation.BlockedCodeChunk(smlMetadata)
  }
  // Comparing with true treats a missing or non-Boolean value as unverified.
  val isVerified = metadata["IS_VERIFIED_RESPONSE"] == true
  return if (isVerified) {
    SmlConversation.TextChunk(
      text = text,
      metadata = smlMetadata,
      isFeedbackDisabled = true,
    )
  } else if (text.startsWith("```")) {
    val codeBlockData = ContentUtils.getCodeBlockData(text)
    // The docs-only merge action is offered only for queries that start with one of these two
    // doc-comment prefixes.
    val actions =
      if (
        query.startsWith("Add or improve JavaDoc comment:") ||
          query.startsWith("Add or improve KDoc comment:")
      ) {
        listOf(CodeBlockAction.MERGE_SUGGESTION_DOCS_ONLY)
      } else {
        emptyList()
      }
    SmlConversation.CodeChunk(
      text = codeBlockData.code,
      metadata = smlMetadata,
      language = codeBlockData.language,
      actions = actions,
    )
  } else {
    SmlConversation.TextChunk(
      text = text,
      metadata = smlMetadata,
      isFeedbackDisabled = false,
      topics = TopicRecognizer.find(text),
    )
  }
}

@VisibleForTesting
public fun createEndOfMessage(
  messageChunks: List<SmlConversation.ResponseChunk>
): SmlConversation.EndOfMessage {
  // Topics are gathered from text chunks only and de-duplicated in order of first appearance. For
  // metadata, chunks with trace IDs 0, 7 and 9 would yield the metadata of the chunk with 7.
  val topics =
    messageChunks.filterIsInstance<SmlConversation.TextChunk>().flatMap { it.topics }.distinct()
  val nameSuggestions = NameSuggestions.find(messageChunks)
  // Use the metadata of the first chunk with a positive trace ID.
  val metadata =
    messageChunks.firstOrNull { it.metadata.traceId > 0 }?.metadata ?: SmlMetadata.NONE
  return SmlConversation.EndOfMessage(metadata, topics, nameSuggestions)
}

/** Splits each text content into markdown chunks. */
@Suppress("UnstableApiUsage")
internal fun Flow<Content>.chunkMarkdown(): Flow<Content> =
  flow {
    // Non-text content passes through unchanged. Each markdown piece keeps the original citations
    // and metadata.
    collect { content ->
      if (content !is Content.TextContent) {
        emit(content)
        return@collect
      }

      val chunks = MarkdownChunker().chunk(content.text)
      chunks.forEach { chunk ->
        emit(Content.TextContent(chunk, content.citations, content.metadata))
      }
    }
  }

private const val MARKDOWN_PARAGRAPH_DELIMITER = "\n\n"

/**
 * Buffers text within LLM responses to allow markdown processing.
 *
 * Markdown may be broken across multiple LLM responses, so we wait to process the markdown until we
 * know the markdown text is complete. The end of markdown content is marked by either a blank line
 * or the presence of another markdown block.
 */
@Suppress("UnstableApiUsage")
@VisibleForTesting
public fun Flow<Content>.bufferMarkdown(): Flow<Content> = flow {
  // The UI flag is read once when collection starts, so one stream keeps a single splitting mode.
  val composeEnabled = StudioBotFlags.isComposeToolWindowUiEnabled

  // Metadata tracks the latest text content, while citations accumulate across contents until
  // buffered text is flushed.
  var metadata: Map<String, Any> = emptyMap()
  val citations: MutableList<Citation> = mutableListOf()
  var textBuffer = ""

  // Citations are cleared only when buffered text is actually emitted.
  suspend fun emitBufferedTextIfAny() {
    if (textBuffer.isNotEmpty()) {
      emit(Content.TextContent(textBuffer, citations, metadata))
      textBuffer = ""
      citations.clear()
    }
  }

  collect { content ->
    if (content !is Content.TextContent || content.metadata["IS_VERIFIED_RESPONSE"] == true) {
      emit(content)
      return@collect
    }

    metadata = content.metadata
    citations.addAll(content.citations)

    // Pending text is flushed first so a code block is never merged with surrounding prose.
    if (content.text.startsWith("```")) {
      emitBufferedTextIfAny()
      emit(content)
      return@collect
    }

    textBuffer += content.text

    // In compose mode, the buffer is emitted up to and including its last space or newline. For
    // example, "Hello wor" emits "Hello " and keeps "wor". A buffer with neither character is
    // emitted whole.
    if (composeEnabled) {
      val lastSpace = textBuffer.lastIndexOf(" ")
      val lastNewline = textBuffer.lastIndexOf("\n")

      if (lastSpace == -1 && lastNewline == -1) {
        emitBufferedTextIfAny()
        return@collect
      }

      val index = max(lastSpace, lastNewline)

      emit(Content.TextContent(textBuffer.substring(0, index + 1), citations, metadata))

      textBuffer = textBuffer.substring(index + 1)
    } else {
      // Every piece before the last blank-line delimiter is complete; blank ones are dropped. For
      // example, "a\n\nb\n\nc" emits "a" and "b" and keeps "c", while "a\n\n" emits "a" and keeps
      // an empty string.
      val paragraphs = textBuffer.split(MARKDOWN_PARAGRAPH_DELIMITER)
      paragraphs
        .dropLast(1)
        .filter { it.isNotBlank() }
        .map { Content.TextContent(it, citations, metadata) }
        .forEach { emit(it) }

      textBuffer = paragraphs.last()
    }
  }

  // After upstream completes, whatever text remains is emitted as a final piece.
  emitBufferedTextIfAny()
}
