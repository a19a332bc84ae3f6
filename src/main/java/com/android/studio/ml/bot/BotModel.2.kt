package com.android.studio.ml.bot

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.history.BotHistoryProto
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.studio.ml.bot.history.HistoryPersister
import com.android.studio.ml.bot.parse.CodeBlockAction
import com.android.studio.ml.bot.parse.NameSuggestions
import com.android.studio.ml.bot.parse.TopicRecognizer
import com.android.studio.ml.proto.BotHistoryEntry
import com.android.studio.ml.util.ContentUtils
import com.android.studio.ml.util.MarkdownChunker
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.CitationAction
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.PromptBuilder
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.jetbrains.annotations.VisibleForTesting

public const val MAX_HISTORY_CHAR: Int = 22_000

public val CHAT_GENERATION_CONFIG: GenerationConfig = GenerationConfig(useCache = false)

/** Prefers the older history file while it is still readable. */
@VisibleForTesting
public fun historyStorePath(): Path {
  val preGeminiSystemHistoryPath =
    PathManager.getSystemDir().resolve("caches").resolve("studio-bot-history.bin")
  val geminiSystemHistoryPath =
    PathManager.getSystemDir().resolve("caches").resolve("gemini-chat-history.bin")

  // The older file wins whenever it can be read, even if the newer file also exists.
  return if (Files.isReadable(preGeminiSystemHistoryPath)) {
    preGeminiSystemHistoryPath
  } else {
    geminiSystemHistoryPath
  }
}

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
    while (input.available() > 0) {
      // Entries are length-delimited, matching writeDelimitedTo in serializeConversations.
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
  // A history that was cut off mid-response gets a closing end of message with no actions, so the
  // last conversation is always terminated.
  if (lastEvent != null && lastEvent.kind != BotHistoryEntry.EntryKind.END_OF_MESSAGE) {
    val noActions = SmlConversation.EndOfMessage(SmlMetadata.NONE, emptyList(), null)
    protoEntries += BotHistoryProto.makeChunkProto(noActions)
  }

  // A single unparseable entry discards the whole history rather than returning part of it.
  return try {
    protoEntries.mapNotNull(BotHistoryProto::makeSmlConversation).toList()
  } catch (e: Exception) {
    logger?.warn("Unexpected error parsing persisted conversation history", e)
    emptyList()
  }
}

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
  val historyPersister = newConversationPersister(historyStore, BotModel::class.java)
  val history = historyPersister.readPersistedState()
  // The persisted history is read before the persister is launched, so the buffer starts from the
  // restored state.
  return ConversationBuffer(maxConversations, history).apply {
    historyPersister.launchPersister(scope, state)
  }
}

private fun SmlConversation.toProto(): BotHistoryEntry {
  return when (this) {
    is SmlConversation.Request -> BotHistoryProto.makeRequestProto(this)
    is SmlConversation.ResponseChunk -> BotHistoryProto.makeChunkProto(this)
  }
}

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
    // The list is cleared after it is flushed into one model message, so the caller can reuse it.
    // An empty list adds no message.
    conversationEvents.clear()
  }
}

@Suppress("UnstableApiUsage")
internal fun Content.TextContent.toChunk(query: String): SmlConversation.ResponseChunk {
  val smlMetadata = (metadata["SML_METADATA"] as? SmlMetadata) ?: SmlMetadata.NONE
  // Any blocking citation replaces the whole content with a blocked chunk, whatever its text or
  // verification.
  if (citations.any { it.action == CitationAction.BLOCK }) {
    return SmlConversation.BlockedCodeChunk(smlMetadata)
  }
  val isVerified = metadata["IS_VERIFIED_RESPONSE"] == true
  return if (isVerified) {
    // Verified text gets no topics, and feedback is disabled for it.
    SmlConversation.TextChunk(
      text = text,
      metadata = smlMetadata,
      isFeedbackDisabled = true,
    )
  } else if (text.startsWith("```")) {
    val codeBlockData = ContentUtils.getCodeBlockData(text)
    // Only doc-comment requests let the code block be merged as documentation-only changes.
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
private fun Flow<Content>.chunkMarkdown(): Flow<Content> =
  flow {
    collect { content ->
      if (content !is Content.TextContent) {
        emit(content)
        return@collect
      }

      // Each markdown chunk keeps the citations and metadata of the content it came from.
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
  val composeEnabled = StudioBotFlags.isComposeToolWindowUiEnabled()

  var metadata: Map<String, Any> = emptyMap()
  val citations: MutableList<Citation> = mutableListOf()
  var textBuffer = ""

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

    // Buffered text is flushed before the code block so the output keeps the original order.
    if (content.text.startsWith("```")) {
      emitBufferedTextIfAny()
      emit(content)
      return@collect
    }

    textBuffer += content.text

    if (composeEnabled) {
      val ind1 = textBuffer.lastIndexOf(" ")
      val ind2 = textBuffer.lastIndexOf("\n")

      // With no space or newline in the buffer there is no word boundary to wait for, so the whole
      // buffer is flushed.
      if (ind1 == -1 && ind2 == -1) {
        emitBufferedTextIfAny()
        return@collect
      }

      val index = max(ind1, ind2)

      // Emit everything up to and including the last space or newline and keep the trailing
      // partial word. For example, "Hello wor" emits "Hello " and keeps "wor" for the next
      // response.
      emit(Content.TextContent(textBuffer.substring(0, index + 1), citations, metadata))

      textBuffer = textBuffer.substring(index + 1)
    } else {
      // Every part except the last is followed by a blank line, so it is complete. For example,
      // "a\n\nb\n\nc" emits "a" and "b" and keeps "c". Blank parts are dropped.
      val paragraphs = textBuffer.split(MARKDOWN_PARAGRAPH_DELIMITER)
      paragraphs
        .dropLast(1)
        .filter { it.isNotBlank() }
        .map { Content.TextContent(it, citations, metadata) }
        .forEach { emit(it) }

      textBuffer = paragraphs.last()
    }
  }

  // Whatever text is left after the upstream flow completes is emitted as the final chunk.
  emitBufferedTextIfAny()
}
