/*
 * Runs chat exchanges with a language model and reports each piece of the conversation twice, once
 * to live listeners through a shared flow and once to a history buffer, in the same order. An
 * exchange emits the user request, then response chunks from the model merged with an optional
 * verified reply, then any citations, then an end-of-message marker. Metrics are logged for each
 * chunk, on successful completion and on errors. The handled error paths turn the exception into
 * an error chunk where possible and still close with an end-of-message, so listeners can tell a
 * turn has ended. A separate path records a locally produced response without calling the model.
 */
package com.android.studio.ml.bot

import androidx.compose.ui.text.TextRange
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlConversation.ErrorChunk
import com.android.studio.ml.SmlConversation.ResponseChunk
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.aida.docstringToCodeBlock
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.studio.ml.bot.parse.CodeFragmentType
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerPersister
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.bot.verified.VerifiedResponseHandler
import com.android.studio.ml.prompting.extractAttachments
import com.android.studio.ml.prompting.makeSmlConversationRequest
import com.android.studio.ml.util.applicationScope
import com.android.tools.idea.studiobot.AiExcludeException
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.Content.TextContent
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.util.ProgressIndicatorBase
import com.intellij.openapi.project.Project
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import org.jetbrains.annotations.VisibleForTesting

/**
 * The default buffer is persisted and bound to the application scope, and the main exchange runs
 * on the injected dispatcher, which defaults to the IO dispatcher.
 */
@VisibleForTesting
class BotModelImpl(internal val conversationBuffer: ConversationBuffer = newPersistedBuffer(scope = applicationScope),
                   private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
): BotModel {

  internal val logger: Logger = Logger.getInstance(BotModelImpl::class.java)
  /**
   * Holds the time of the last clear, or null before any clear. Being a state flow, it drops a
   * value equal to the current one, so two clears in the same millisecond signal only once.
   */
  private val _historyCleared: MutableStateFlow<Long?> = MutableStateFlow(null)
  /**
   * Has no replay and no buffer, so each emit suspends until current subscribers take the item,
   * and items emitted with no subscribers are lost; the history buffer is the durable record.
   */
  internal val _conversationFlow: MutableSharedFlow<SmlConversation> = MutableSharedFlow()

  override val history: List<SmlConversation>
    get() = conversationBuffer.state.value
  override val historyCleared: Flow<Unit>
    get() = _historyCleared.mapNotNull {  it?.let { Unit } }
  override val conversationFlow: SharedFlow<SmlConversation> = _conversationFlow.asSharedFlow()

  override suspend fun converseAndPersist(
    query: String,
    project: Project,
    contextDrawerState: ContextDrawerState?,
    modelProvider: ModelProvider,
    verifiedResponseHandler: VerifiedResponseHandler?,
    displayText: String,
    attachments: List<Attachment>,
    inlineReferenceRanges: List<TextRange>,
  ) {
    // If building the prompt is refused with an AiExcludeException, no request is emitted or
    // recorded; listeners get only the converted error, if any, and the end-of-message.
    val prompt = try {
      makePrompt(project, contextDrawerState, query, attachments)
    } catch (e: AiExcludeException) {
      emitError(e, modelProvider)
      reportChatError(null, e)
      val eom = SmlConversation.EndOfMessage(SmlMetadata.NONE)
      _conversationFlow.emit(eom)
      conversationBuffer.addEntry(eom)
      return
    }
    // A typed query is shown as plain text, so isMarkdown is false here and true on the
    // prompt-based path below.
    converseAndPersist(
      prompt = prompt,
      project = project,
      modelProvider = modelProvider,
      verifiedResponseHandler = verifiedResponseHandler,
      attachments = attachments,
      displayText = displayText,
      inlineReferenceRanges = inlineReferenceRanges,
      isMarkdown = false
    )
  }

  override suspend fun converseAndPersist(
    prompt: Prompt,
    project: Project,
    modelProvider: ModelProvider,
    verifiedResponseHandler: VerifiedResponseHandler?,
    displayText: String
  ) {
    // Attachments are taken from the prompt itself, and no inline reference ranges apply.
    converseAndPersist(
      prompt = prompt,
      project = project,
      modelProvider = modelProvider,
      verifiedResponseHandler = verifiedResponseHandler,
      attachments = prompt.extractAttachments(project),
      displayText = displayText,
      inlineReferenceRanges = emptyList(),
      isMarkdown = true
    )
  }

  private suspend fun converseAndPersist(
    prompt: Prompt,
    project: Project,
    modelProvider: ModelProvider,
    verifiedResponseHandler: VerifiedResponseHandler?,
    attachments: List<Attachment>,
    displayText: String,
    inlineReferenceRanges: List<TextRange>,
    isMarkdown: Boolean
  ) {
    // Every emit inside suspends until subscribers receive the item, so slow listeners slow the
    // whole exchange.
    withContext(ioDispatcher) {
      val startTime = TimeSource.Monotonic.markNow()

      logger.debug("Emitting user query into the flow...")
      // The request is emitted and recorded before the model is called, so the history keeps the
      // query even when the model fails.
      val messageRequest = makeSmlConversationRequest(displayText, attachments, inlineReferenceRanges, isMarkdown)
      _conversationFlow.emit(messageRequest)
      conversationBuffer.addEntry(messageRequest)

      // persist over session attachment context files
      val attachedFiles = attachments.filterIsInstance<Attachment.TextFile>()
      if (attachedFiles.isNotEmpty()) {
        ContextDrawerPersister.getInstance().addFiles(attachedFiles)
      }
      // Invalid files are pruned on every exchange, even one without attachments.
      ContextDrawerPersister.getInstance().removeInvalidFiles()

      logger.debug("Sending query to the model...")

      val citations = mutableSetOf<Citation>()
      var timeToFirstToken: Duration? = null
      var lastMetadata: SmlMetadata? = null
      val responseChunks = mutableListOf<SmlConversation.ResponseChunk>()
      // This try covers only building the pipeline; exceptions raised while it is collected are
      // handled by the catch operator further down instead.
      val rawResponseFlow = try {
        modelProvider.model.generateContent(prompt, CHAT_GENERATION_CONFIG)
          .onEach { (it as? TextContent)?.citations?.let { c -> citations.addAll(c) } }
          .chunkMarkdown()
          .bufferMarkdown()
          .filterIsInstance<TextContent>()
          .map {
            // Overwritten per chunk, so it holds the metadata of the latest chunk, or null when
            // that chunk has none of this type.
            lastMetadata = it.metadata["SML_METADATA"] as? SmlMetadata
            it.toChunk(displayText)
          }
      } catch (t: Throwable) {
        emitError(t, modelProvider)
        // No chunk has been mapped yet on this path, so the metadata reported here is null and
        // falls back to NONE.
        reportChatError(lastMetadata, t)
        val eom = SmlConversation.EndOfMessage(SmlMetadata.NONE)
        _conversationFlow.emit(eom)
        conversationBuffer.addEntry(eom)
        // ControlFlowException is how the platform signals cancellation, so it is rethrown after
        // the end-of-message rather than swallowed.
        if (t is ControlFlowException) throw t
        return@withContext
      }

      logger.debug("Checking verified answers...")
      // Emits nothing when there is no handler or it has no reply; otherwise one chunk tagged with
      // IS_VERIFIED_RESPONSE.
      val verifiedFlow = flow {
        val handler = verifiedResponseHandler ?: return@flow
        handler.getReply(displayText)?.let {
          val verifiedChunk = TextContent(it, metadata = mapOf("IS_VERIFIED_RESPONSE" to true)).toChunk(displayText)
          emit(verifiedChunk)
        }
      }

      // merge collects the model and verified flows concurrently, so a verified chunk may land
      // anywhere among the model chunks. onCompletion reports completion on success only. The later
      // catch reports the error and ends collection, but citations and the end-of-message are
      // still emitted below.
      docstringToCodeBlock(merge(rawResponseFlow, verifiedFlow)
        .onEach {
          // The first chunk marks the time to first token
          val elapsed = startTime.elapsedNow()
          // For chunks arriving at 120 ms and 300 ms, the time to first token is 120 ms and only
          // the first report is flagged as the first chunk.
          val isFirstChunk = timeToFirstToken == null
          if (isFirstChunk) timeToFirstToken = elapsed
          reportChatResponseChunk(it, lastMetadata, isFirstChunk, elapsed)
        }
        .onCompletion { if (it == null) reportChatCompletion(lastMetadata, startTime.elapsedNow(), timeToFirstToken) })
        .catch { emitError(it, modelProvider); reportChatError(lastMetadata, it) }
        .collect {
          logger.debug("Received chunk, parsed into block of type ${it::class.java.simpleName ?: "[none]"}")
          // Holds the chunks after code-block conversion; they feed the hallucination detector and
          // the end-of-message.
          responseChunks.add(it)
          _conversationFlow.emit(it)
          conversationBuffer.addEntry(it)
        }

      // Citations are gathered from raw content before chunking, deduplicated by the set, and
      // emitted once after all chunks, even if collection ended in an error.
      if (citations.isNotEmpty()) {
        val citationsChunk = SmlConversation.CitationsChunk(citations.toList(), lastMetadata ?: SmlMetadata.NONE)
        _conversationFlow.emit(citationsChunk)
        conversationBuffer.addEntry(citationsChunk)
      }

      if (StudioBotFlags.isHallucinationDetectorEnabled) {
        // The detector work is started in the background, so it may finish after the
        // end-of-message below is emitted.
        runHallucinationDetector(project, responseChunks)
      }

      // Built from the collected chunks; after a mid-stream error it reflects only the chunks that
      // arrived.
      val eom = createEndOfMessage(responseChunks)
      _conversationFlow.emit(eom)
      conversationBuffer.addEntry(eom)
    }
  }

  private fun reportChatResponseChunk(
    chunk: ResponseChunk,
    metadata: SmlMetadata?,
    isFirstChunk: Boolean,
    elapsed: Duration,
  ) {
    MetricsReporter.getInstance()
      .logChatBotEvent(
        ChatBotEvent.BotResponseChunk(
          chunk,
          isFirstChunk,
          metadata ?: SmlMetadata.NONE,
          elapsed
        )
      )
  }

  private fun reportChatCompletion(
    metadata: SmlMetadata?,
    elapsed: Duration,
    timeToFirstToken: Duration?,
  ) {
    MetricsReporter.getInstance()
      .logChatBotEvent(
        ChatBotEvent.BotResponse(
          metadata ?: SmlMetadata.NONE,
          elapsed,
          timeToFirstToken ?: Duration.ZERO,
        )
      )
  }

  internal fun reportChatError(
    metadata: SmlMetadata?,
    error: Throwable,
  ) {
    MetricsReporter.getInstance()
      .logChatBotEvent(
        ChatBotEvent.BotResponseError(
          metadata ?: SmlMetadata.NONE,
          error
        )
      )
  }

  /**
   * When the error handler returns null, nothing is emitted or recorded; callers still report the
   * error to metrics.
   */
  internal suspend fun emitError(e: Throwable, modelProvider: ModelProvider) {
    val err = modelProvider.errorHandler.convertExceptionToModelError(e)
    if (err != null) {
      val error = ErrorChunk(err, SmlMetadata.NONE)
      _conversationFlow.emit(error)
      conversationBuffer.addEntry(error)
    }
  }

  /**
   * Runs on the caller's context with no model call and no metrics, emitting request, local
   * response and end-of-message in that order.
   */
  override suspend fun converseAndPersist(query: String, response: String, responseChunkFactory: () -> ResponseChunk) {
    val req = SmlConversation.Request(query)
    logger.debug("Emitting user query into the flow... ${req.toString().take(250)}")
    _conversationFlow.emit(req)
    conversationBuffer.addEntry(req)

    // The factory is called after the request has already been emitted, so if it throws, the turn
    // has a request but no end-of-message.
    val resp = responseChunkFactory.invoke()
    logger.debug("Emitting local response into the flow... ${resp.toString().take(250)}")
    _conversationFlow.emit(resp)
    conversationBuffer.addEntry(resp)

    val eom = SmlConversation.EndOfMessage(SmlMetadata.NONE, emptyList(), null)
    logger.debug("Emitting EOM into the flow... $eom")
    _conversationFlow.emit(eom)
    conversationBuffer.addEntry(eom)
  }

  /**
   * Clears the history buffer and the persisted user files before signalling listeners, so a
   * listener reading history on the signal sees it empty.
   */
  override fun clearHistory() {
    conversationBuffer.clear()
    ContextDrawerPersister.getInstance().clearUserFiles()
    // tryEmit on a state flow does not suspend and never fails for lack of buffer space.
    _historyCleared.tryEmit(System.currentTimeMillis())
  }

  /**
   * Looks only at Kotlin code chunks and returns without starting any work when they hold no code
   * fragments.
   */
  override fun runHallucinationDetector(
    project: Project,
    responseChunks: List<ResponseChunk>,
  ) {
    val kotlinBlocks = responseChunks
      .filterIsInstance<SmlConversation.CodeChunk>()
      .filter { it.language == MimeType.KOTLIN }
    if (kotlinBlocks.isEmpty()) return

    val codeFragments = kotlinBlocks.flatMap { it.fragments }
    // The partition below keeps relative order within each group, so fragment types [A, IMPORTS,
    // B] become [IMPORTS, A, B].
    if (codeFragments.isEmpty()) return

    // Sort fragments so IMPORTS come first
    val orderedFragments = codeFragments
      .partition { it.type == CodeFragmentType.IMPORTS }
      .let { it.first + it.second }

    // Code of all Kotlin blocks, joined by newlines
    val extractedCode = kotlinBlocks.joinToString("\n") { it.text }

    // Starts the task with a fresh progress indicator and returns at once, without waiting for the
    // result.
    ProgressManager.getInstance().runProcessWithProgressAsynchronously(
      hallucinationDetectorTask(project, orderedFragments, extractedCode, responseChunks),
      ProgressIndicatorBase()
    )
  }
}
