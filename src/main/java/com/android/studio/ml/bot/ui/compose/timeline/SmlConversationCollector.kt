/*
 * Turns a stream of conversation events (a user request, response chunks and end-of-message) into
 * UI messages that are handed to a single collector through a rendezvous channel exposed as a
 * flow. The collector is a small state machine: a request emits the user question and an empty bot
 * placeholder and enters ReceivingResponse, response chunks are converted and appended to that
 * placeholder, and end-of-message queues completion and returns to Idle. Changes to the message
 * are launched on the EDT in the order events arrive. Code chunks are re-parsed on the code
 * parsing dispatcher once indexing is done, and the result is swapped in on the EDT.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.ui.graphics.ImageBitmap
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.studio.ml.bot.parse.BotCodeParser
import com.android.studio.ml.bot.parse.BotCodeParserImpl
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.tools.idea.studiobot.Citation
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.processing.MarkdownProcessor

/**
 * Converts [SmlConversation] objects into [ComposeMessage]s.
 */
class SmlConversationCollector(
  private val userAvatarProvider: () -> ImageBitmap,
  private val codeParser: BotCodeParser = BotCodeParserImpl(),
  shouldStripLinks: () -> Boolean = { StudioMlBotSettingsState.getInstance().shouldStripLinks },
  private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
  private val edtDispatcher: CoroutineContext = Dispatchers.EDT,
  private val codeParsingDispatcher: CoroutineDispatcher =
    service<CodeParsingThreadProvider>().codeParsingSingleThreadDispatcher,
  private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + defaultDispatcher + CoroutineName("SmlConversationCollector")),
) : ConversationCollector {
  private val logger = Logger.getInstance(SmlConversationCollector::class.java)

  // Written only through the currentState setter, so the busy flag is true exactly while the state
  // is not Idle.
  private val _isBusy = MutableStateFlow(false)
  override val isBusyReceiving: StateFlow<Boolean> = _isBusy.asStateFlow()

  // Idle means no bot message is open; ReceivingResponse holds the bot message that incoming
  // chunks are added to.
  @VisibleForTesting
  sealed interface InterpreterState {

    object Idle: InterpreterState
    class ReceivingResponse(
      val message: ComposeMessage.BotResponse,
      val codeParser: BotCodeParser,
      private val markdownProcessor: MarkdownProcessor,
      private val edtDispatcher: CoroutineContext,
      private val codeParsingDispatcher: CoroutineDispatcher
    ): InterpreterState {
      /**
       * Adjacent chunks of the same kind are merged, so a streamed answer stays one block. For
       * example, Markdown "Hel" followed by Markdown "lo" becomes one Markdown chunk "Hello",
       * re-parsed as a whole. Code chunks merge only when their languages match. Any other chunk
       * first triggers parsing of a trailing code chunk, because that code block is now finished.
       */
      fun appendChunk(chunk: ComposeChunk, scope: CoroutineScope, projectProvider: ProjectProvider) {
        scope.launch(edtDispatcher) {
          when {
            shouldMergeMarkdownChunks(chunk) -> {
              // This cast holds because shouldMergeMarkdownChunks already checked the type of the
              // last chunk.
              val lastChunk = message.chunks.last() as ComposeChunk.Markdown
              message.replaceChunk(lastChunk, mergeMarkdownChunks(lastChunk, chunk as ComposeChunk.Markdown))
            }
            shouldMergeCodeChunks(chunk) -> {
              val lastChunk = message.chunks.last() as ComposeChunk.Code

              message.replaceChunk(lastChunk, mergeCodeChunks(lastChunk, chunk as ComposeChunk.Code))
            }
            else -> {
              // This must run before addChunk, because the parse step looks at the last chunk, and
              // once the new chunk is added that would no longer be the finished code block.
              parseLastCodeChunkAndAddActionsIfNeeded(scope, edtDispatcher, codeParsingDispatcher, projectProvider)
              message.addChunk(chunk)
            }
          }
        }
      }

      /**
       * Verified chunks go straight into their own list, without merging and without switching to
       * the EDT.
       */
      fun appendVerifiedChunk(chunk: ComposeChunk) {
        message.verifiedResponseChunks.add(chunk)
      }

      fun markCompleted(scope: CoroutineScope, projectProvider: ProjectProvider) {
        // Queued on the EDT like appendChunk, so it runs after the chunks that came before it.
        scope.launch(edtDispatcher) {
          // No later chunk will close the final code block, so it is parsed here.
          parseLastCodeChunkAndAddActionsIfNeeded(scope, edtDispatcher, codeParsingDispatcher, projectProvider)
          message.inProgress.value = false
        }
      }

      private fun shouldMergeMarkdownChunks(chunk: ComposeChunk): Boolean {
        return message.chunks.isNotEmpty() && message.chunks.last() is ComposeChunk.Markdown && chunk is ComposeChunk.Markdown
      }

      /**
       * Languages are compared with ==, so two chunks that both have a null language also merge.
       */
      private fun shouldMergeCodeChunks(chunk: ComposeChunk): Boolean {
        return message.chunks.isNotEmpty() && message.chunks.last() is ComposeChunk.Code && chunk is ComposeChunk.Code
          && (message.chunks.last() as ComposeChunk.Code).code.language == (chunk as ComposeChunk.Code).code.language
      }

      /**
       * The combined text is parsed again from scratch. The result keeps the earlier chunk's
       * messageId, takes the newer chunk's metadata and has an empty final list.
       */
      private fun mergeMarkdownChunks(prev: ComposeChunk.Markdown, next: ComposeChunk.Markdown): ComposeChunk.Markdown {
        val markdown = (prev.rawText + next.rawText)
        return ComposeChunk.Markdown(
          markdown,
          markdownProcessor.processMarkdownDocument(markdown),
          prev.messageId,
          next.metadata,
          emptyList()
        )
      }

      /**
       * Every field except the text and the block is copied from the earlier chunk, so its actions
       * and metadata carry over. The fenced block is rebuilt from the concatenated text.
       */
      private fun mergeCodeChunks(prev: ComposeChunk.Code, next: ComposeChunk.Code): ComposeChunk.Code {
        val text = prev.code.text + next.code.text
        val newCodeChunk = prev.code.copy(text = text)

        return prev.copy(
          code = newCodeChunk,
          block = MarkdownBlock.CodeBlock.FencedCodeBlock(text, prev.code.language?.let { MimeType(it.mimeType) }),
        )
      }

      /**
       * This does nothing unless the last chunk is code. It also does nothing when the system
       * property is "true"; an unset property reads as false.
       */
      private fun parseLastCodeChunkAndAddActionsIfNeeded(scope: CoroutineScope, edtDispatcher: CoroutineContext, codeParsingDispatcher: CoroutineDispatcher, projectProvider: ProjectProvider) {
        if (message.chunks.isNotEmpty() && message.chunks.last() is ComposeChunk.Code) {
          val disableCodeActionsOverride = System.getProperty("studiobot.disable.code.actions.override").toBoolean()
          if (disableCodeActionsOverride)
            return

          // The original chunk instance is captured so the parsed result can later replace exactly
          // it.
          val codeChunk = (message.chunks.last() as ComposeChunk.Code)
          val code = codeChunk.code
          scope.launch(codeParsingDispatcher) {
            // wait for smart mode, then parse the code on the code parsing thread
            DumbService.getInstance(projectProvider.project).waitForSmartMode()
            // The parser gets the raw text, language and metadata of the chunk as it was when
            // parsing was launched.
            val parsedChunk = codeParser.parseCode(code.text, code.language, projectProvider.project, code.metadata)
            // Actions already on the streamed chunk come first, then the parser's. Actions that
            // cannot be converted are dropped, and so are the parser's that the streamed chunk already has.
            val actions = codeChunk.actions + (parsedChunk.actions - code.actions.toSet()).mapNotNull { action ->
              action.toChunkAction(message, parsedChunk, scope)
            }
            // add actions on the UI thread
            scope.launch(edtDispatcher) {
              // The parsed chunk gets a fresh block with the indentation trimmed, the same way
              // processSmlChunkOrNull builds code blocks.
              val parsedCodeChunk = ComposeChunk.Code(
                code = parsedChunk,
                block = MarkdownBlock.CodeBlock.FencedCodeBlock(
                  parsedChunk.text.trimIndent(),
                  parsedChunk.language?.let { MimeType(it.mimeType) }
                ),
                actions = actions,
                messageId = message.id,
                metadata = parsedChunk.metadata
              )

              // Replace the entire code chunk with the parsed one.
              message.replaceChunk(codeChunk, parsedCodeChunk)
            }
          }
        }
      }
    }
  }

  // A single processor is shared by this collector and every ReceivingResponse state, so all
  // chunks are parsed with the same link-stripping setting.
  @VisibleForTesting
  internal val markdownProcessor: MarkdownProcessor = MarkdownProcessor(commonMarkParser = createMarkdownParser(shouldStripLinks))

  // The setter is private, so only the event handlers below move the state, and each change
  // updates isBusyReceiving.
  @VisibleForTesting
  var currentState: InterpreterState = InterpreterState.Idle
    private set(value) {
      field = value
      _isBusy.value = value !is InterpreterState.Idle
    }
  // User questions and bot responses draw ids from the same counter. The first request gets id 0
  // and its placeholder response gets id 1, then the next request gets 2, and so on.
  private var messageIdGenerator = AtomicLong(0)

  // With a rendezvous channel, each send suspends until the flow collector takes the message. Any
  // element that is undelivered when the channel is cancelled is only logged.
  private val messagesChannel = Channel<ComposeMessage>(
    capacity = Channel.RENDEZVOUS,
    onBufferOverflow = BufferOverflow.SUSPEND,
    onUndeliveredElement = { logger.info("Dropping new message (no receivers): $it") }
  )

  // A flow made with consumeAsFlow can be collected only once, and cancelling that collection
  // cancels the channel.
  override val newMessagesFlow: Flow<ComposeMessage> = messagesChannel.consumeAsFlow()

  // Becomes false once dispose cancels the channel.
  @get:VisibleForTesting
  val isCollecting: Boolean
    get() = !messagesChannel.isClosedForSend

  // If the previous response was never closed, it is completed first, so its message is finalized
  // before the new question begins.
  private suspend fun onRequestEvent(request: SmlConversation.Request, projectProvider: ProjectProvider) {
    if (currentState is InterpreterState.ReceivingResponse) {
      logger.error("Received a user query event before the end of the previous message: $request")
      logger.warn("State was $currentState, forcefully terminating previous message")
      // Terminate old message correctly
      onCompleteMessage(projectProvider)
    }

    val messageId = messageIdGenerator.getAndIncrement()

    // Markdown requests are parsed into blocks. Plain text keeps its attachments and inline
    // reference ranges.
    val chunk = when {
      request.isMarkdown -> ComposeChunk.Markdown(
        rawText = request.text,
        children = markdownProcessor.processMarkdownDocument(request.text),
        messageId = messageId,
        metadata = SmlMetadata.NONE
      )
      else -> ComposeChunk.Text(request.text, request.attachments, request.inlineReferenceRanges, messageId, SmlMetadata.NONE)
    }

    // This suspends until the UI collector receives the question.
    messagesChannel.send(
      ComposeMessage.UserQuestion(
        id = messageId,
        chunks = listOf(chunk),
        avatar = userAvatarProvider(),
        imageAttachments = request.attachments.filterIsInstance<ImageAttachment>(),
        otherAttachments = request.attachments.filterNot { it is ImageAttachment }
      )
    )

    // The placeholder response always follows the question, so the question's id is one less than
    // the response's id.
    preemptivelyEmitMessageForResponse()
  }

  /**
   * Preemptively emit a message for the user while waiting for a response.
   *
   * This causes the UI to illustrate the function is working if there is a delay between the
   * user initiating and the first response chunk.
   */
  private suspend fun preemptivelyEmitMessageForResponse() {
    val messageId = messageIdGenerator.getAndIncrement()
    logger.info("User question sent, preemptively preparing response message with ID $messageId")
    // Send response from bot with no chunks as placeholder
    val message = ComposeMessage.BotResponse(messageId)
    // The state switches before the send, so any chunk handled after this function returns is
    // appended to this placeholder.
    currentState = InterpreterState.ReceivingResponse(
      message,
      codeParser,
      markdownProcessor,
      edtDispatcher,
      codeParsingDispatcher
    )
    messagesChannel.send(message)
  }

  override suspend fun onConversationEvent(event: SmlConversation, projectProvider: ProjectProvider) {
    when (event) {
      is SmlConversation.Request -> onRequestEvent(event, projectProvider)
      is SmlConversation.EndOfMessage -> onCompleteMessage(projectProvider)
      is SmlConversation.ResponseChunk -> onReceiveResponseChunk(event, projectProvider)
    }
  }

  // A chunk that arrives with no open response is dropped, unless it is an error. An error gets
  // its own one-off message.
  private suspend fun onReceiveResponseChunk(chunk: SmlConversation.ResponseChunk, projectProvider: ProjectProvider) {
    val interpreterState = currentState
    if (interpreterState !is InterpreterState.ReceivingResponse) {
      if (chunk is SmlConversation.ErrorChunk) {
        onReceiveOneOffError(chunk, projectProvider)
      } else {
        logger.error("Dropping response chunk because we're not in the receiving state: $chunk")
      }

      return
    }

    val message = interpreterState.message
    logger.debug("[MSG ${message.id}] Appending chunk: $chunk")

    when {
      chunk is SmlConversation.CitationsChunk -> {
        processCitationChunk(message, chunk, interpreterState, projectProvider)
      }
      // Verified text is kept apart from the streamed chunks and never merged with them.
      chunk is SmlConversation.TextChunk && chunk.verified -> {
        processSmlChunkOrNull(chunk, message)?.let {
          interpreterState.appendVerifiedChunk(it)
        }
      }
      else -> {
        processSmlChunkOrNull(chunk, message)?.let {
          interpreterState.appendChunk(it, scope, projectProvider)
        }
      }
    }
  }

  // Each citation is stored raw on the message, then split into a web chunk and a chunk for all
  // other citations, and both are appended. Within each group the citations are transformed first
  // and then de-duplicated by content. For example, two web citations with the same url become
  // one.
  fun processCitationChunk(
    message: ComposeMessage.BotResponse,
    chunk: SmlConversation.CitationsChunk,
    interpreterState: InterpreterState.ReceivingResponse,
    projectProvider: ProjectProvider
  ) {
    // Record citations.
    message.citations += chunk.citations

    // Web citations go to a new CitationChunk.
    val webCitationsChunk = chunk.copy(citations = chunk.citations
      .filterIsInstance<Citation.Web>()
      .map { citation -> transformCitation(citation, projectProvider) }
      .distinctBy { it.citationContent() })
    // Only the transformed, de-duplicated web citations are added here, while message.citations
    // above got the raw list.
    message.webCitations += webCitationsChunk.citations
    // A chunk is appended even when its citation list is empty.
    processSmlChunkOrNull(webCitationsChunk, message)?.let {
      interpreterState.appendChunk(it, scope, projectProvider)
    }

    // All other citations go to a separate CitationChunk.
    val promptCitationsChunk = chunk.copy(citations = chunk.citations
      .filter { it !is Citation.Web }
      .map { citation -> transformCitation(citation, projectProvider) }
      .distinctBy { it.citationContent() })
    message.promptCitations += promptCitationsChunk.citations
    processSmlChunkOrNull(promptCitationsChunk, message)?.let {
      interpreterState.appendChunk(it, scope, projectProvider)
    }
  }

  // Builds a placeholder response holding just the error and completes it straight away, so the
  // error appears as a finished bot message.
  private suspend fun onReceiveOneOffError(chunk: SmlConversation.ErrorChunk, projectProvider: ProjectProvider) {
    preemptivelyEmitMessageForResponse()

    val interpreterState = currentState
    if (interpreterState !is InterpreterState.ReceivingResponse) {
      logger.error("Emitting error message failed, state is: $currentState")
      return
    }

    // Just fake it as ComposeMessage.BotResponse
    processSmlChunkOrNull(chunk, ComposeMessage.BotResponse(-1))?.let {
      interpreterState.appendChunk(it, scope, projectProvider)
    }
    onCompleteMessage(projectProvider)
  }

  // Maps each known chunk type to its UI chunk, parsing markdown and error text with the shared
  // processor. Any other type is logged and yields null, so callers skip it.
  private fun processSmlChunkOrNull(chunk: SmlConversation.ResponseChunk, message: ComposeMessage): ComposeChunk? {
    return when (chunk) {
      is SmlConversation.TextChunk -> ComposeChunk.Markdown(
        rawText = chunk.text,
        children = markdownProcessor.processMarkdownDocument(chunk.text),
        messageId = message.id,
        metadata = chunk.metadata,
        emptyList()
      )
      is SmlConversation.CodeChunk -> ComposeChunk.Code(
        chunk,
        block = MarkdownBlock.CodeBlock.FencedCodeBlock(chunk.text.trimIndent(), chunk.language?.let { MimeType(it.mimeType) }),
        actions = chunk.actions.mapNotNull { action ->
          action.toChunkAction(message, chunk, scope)
        },
        messageId = message.id,
        metadata = chunk.metadata,
      )
      is SmlConversation.BlockedCodeChunk -> ComposeChunk.BlockedCode(
        messageId = message.id,
        metadata = chunk.metadata,
      )
      is SmlConversation.ErrorChunk -> ComposeChunk.Error(
        rawText = chunk.text,
        children = markdownProcessor.processMarkdownDocument(chunk.text),
        messageId = message.id,
        metadata = chunk.metadata,
        errorCode = chunk.error,
      )
      is SmlConversation.CitationsChunk -> ComposeChunk.Citations(
        messageId = message.id,
        metadata = chunk.metadata,
        citations = chunk.citations,
      )
      else -> {
        logger.error("[MSG ${message.id}] Cannot process chunk: $chunk")
        null
      }
    }
  }

  // The feedback job and the completion job are both launched on the EDT after any appends already
  // queued. The state turns Idle right away, so isBusyReceiving can read false before that EDT
  // work has run.
  private fun onCompleteMessage(projectProvider: ProjectProvider) {
    val interpreterState = currentState
    if (interpreterState !is InterpreterState.ReceivingResponse) {
      logger.error("Received a message completion event while not receiving a message")
      currentState = InterpreterState.Idle
      return
    }

    val messageId = interpreterState.message.id
    logger.info("Message completion received for message $messageId")

    // We set the feedback model on the message to enable the user to provide feedback; the feedback
    // model is created from the metadata of the last chunk of the message, read on the EDT after
    // the queued appends.
    scope.launch(edtDispatcher) {
      // Feedback is enabled only when the last chunk carries real metadata; an empty message or
      // SmlMetadata.NONE leaves the feedback model unchanged.
      val metadata = interpreterState.message.chunks.lastOrNull()?.metadata
      if (metadata != null && metadata != SmlMetadata.NONE) {
        interpreterState.message.feedbackModel.value = MessageFeedbackModel.createInstance(metadata)
      }
    }

    interpreterState.markCompleted(scope, projectProvider)
    currentState = InterpreterState.Idle
  }

  // Cancelling the channel makes isCollecting false. Cancelling the scope stops pending EDT
  // updates and code parsing jobs.
  override fun dispose() {
    messagesChannel.cancel(CancellationException("Disposing..."))
    scope.cancel("Disposing")
  }

  // This is the key used for de-duplication: the url for web citations, the repository url joined
  // with the file path for remote ones, and the file path for local files.
  private fun Citation.citationContent(): String = when (this) {
    is Citation.Web -> url
    is Citation.RemoteRepository -> repositoryUrl + filePath
    is Citation.LocalFile -> filePath
  }

  // Every citation loses its text range, and local file paths are made relative to the project
  // directory when the file and that directory can be resolved.
  private fun transformCitation(citation: Citation, projectProvider: ProjectProvider): Citation = when (citation) {
      is Citation.Web -> citation.copy(range = TextRange.EMPTY_RANGE)
      is Citation.RemoteRepository -> citation.copy(range = TextRange.EMPTY_RANGE)
      is Citation.LocalFile ->
        citation.copy(filePath = shortenFilePath(citation.filePath, projectProvider), range = TextRange.EMPTY_RANGE)
    }

  /** Shortens file's path, displaying the path relative to the project base directory. */
  private fun shortenFilePath(filePath: String, projectProvider: ProjectProvider): String =
    LocalFileSystem.getInstance().findFileByPath(filePath)
      ?.let { file ->
        ProjectUtil.guessProjectDir(projectProvider.project)?.let { projectDir ->
          return VfsUtilCore.getRelativePath(file, projectDir) ?: filePath
        }
      } ?: filePath
}
