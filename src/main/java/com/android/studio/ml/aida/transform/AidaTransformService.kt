/*
 * Sends code-transform requests to a model, turns the fenced code blocks of its reply into changed
 * or new files, and logs request and response metrics. AidaTransformService.transform works out
 * the phase with getPhase, logs the request with reportRequest, builds and runs the prompt in run,
 * and then logs the outcome and latency with reportResponse. The service keeps the last request
 * and the last successful result, so sending an equal request again raises the regeneration count.
 * Failures from run are sorted into error causes by exception type, while a success's SML metadata
 * and citations go into the success event.
 */
package com.android.studio.ml.aida.transform

import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModifiedFile
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.TransformEvent
import com.android.studio.ml.TransformEvent.CitationInfo
import com.android.studio.ml.TransformFailedException
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformResult
import com.android.studio.ml.TransformResultEvent
import com.android.studio.ml.TransformService
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.CitationAction
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.StatusRuntimeException
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.android.tools.idea.studiobot.toHttpStatusCode
import com.intellij.openapi.project.Project
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.toList

/** Maps the type of the request to the [TransformEvent.Kind] logged to [MetricsReporter]. */
internal val TransformRequest.kind: TransformEvent.Kind
  get() =
    when (this) {
      is TransformRequest.CustomTransform -> TransformEvent.Kind.CUSTOM
      is TransformRequest.DocumentElement -> TransformEvent.Kind.DOCUMENT
    }

/**
 * Determines the current phase of the AI transformation process.
 *
 * @param isFirstRequest Indicates if this is the first request.
 */
internal fun getPhase(result: TransformResultEvent, isFirstRequest: Boolean): TransformEvent.Phase {
  // First-request status wins over the count, so a first call is INITIAL_TRANSFORM even with a
  // nonzero count. After that, a count of 0 gives REFINE and a count of 1 or more gives
  // REGENERATE.
  return when {
    // Check if it is the first request
    isFirstRequest -> TransformEvent.Phase.INITIAL_TRANSFORM
    // Check if aida result is the first result
    result.transformResult.regenerationCount == 0 -> TransformEvent.Phase.REFINE
    // otherwise, the request is from regenerating the result.
    else -> TransformEvent.Phase.REGENERATE
  }
}

/**
 * Reports a transform request to the MetricsReporter.
 */
internal fun TransformRequest.reportRequest(phase: TransformEvent.Phase, sessionId: String?) {
  // The selected length sums all caret selections, the context length sums the full file lengths.
  val selectedLength = fileContexts.sumOf { fileContext ->
    fileContext.caretInfos.sumOf { it.selectionRange.length }
  }
  // Each file length is converted to Int before summing, while the selected length sums every
  // caret's selection range.
  val contextLength = fileContexts.sumOf { it.file.length.toInt() }
  // fileContexts must not be empty, because first() throws on an empty list and only the first
  // file is reported as the file type.
  MetricsReporter.getInstance()
    .logTransformEvent(
      TransformEvent.Request(
        fileType = fileContexts.first().file,
        contentLength = selectedLength,
        contextLength = contextLength,
        kind = kind,
        phase = phase,
        sessionId = sessionId,
      ),
    )
}

/**
 * Reports the result of a transform request to the MetricsReporter.
 *
 * Report both error and success metrics.
 * The error metrics is derived from the exception type.
 * The success metrics is derived from:
 *   - The citations of the modified files
 *   - The SML metadata attached to the result.
 */
private fun Result<TransformResult>.reportResponse(
  request: TransformRequest,
  phase: TransformEvent.Phase,
  latency: Long,
  sessionId: String?,
) {
  val metricsReporter = MetricsReporter.getInstance()
  // error telemetry
  exceptionOrNull()?.let { error ->
    var httpStatusCode: Int? = null
    var smlMetadata: SmlMetadata? = null
    // The error cause is picked by exception type, and the first matching branch wins.
    val cause = when (error) {
      is TransformFailedException -> {
        when (error.reason) {
          TransformFailedException.Reason.CITATIONS_BLOCKED -> TransformEvent.ErrorCause.CITATIONS_BLOCKED
        }
      }
      is TransformError.EmptyResponse -> TransformEvent.ErrorCause.EMPTY_RESPONSE
      is TransformError.InvalidFormat -> {
        // Only InvalidFormat carries SML metadata into the error event.
        smlMetadata = error.smlMetadata
        TransformEvent.ErrorCause.INVALID_FORMAT
      }
      is StatusRuntimeException -> {
        // Backend status errors also record their HTTP status code, and other causes leave it
        // null.
        httpStatusCode = error.status.toHttpStatusCode()
        TransformEvent.ErrorCause.BACKEND_ERROR
      }
      else -> {
        // Any other exception, including TransformFailedException subclasses not matched above, is
        // reported as a runtime exception.
        TransformEvent.ErrorCause.RUNTIME_EXCEPTION
      }
    }
    metricsReporter
      .logTransformEvent(
        TransformEvent.ErrorResponse(
          errorCause = cause,
          errorType = error::class.java,
          kind = request.kind,
          smlMetadata = smlMetadata,
          phase = phase,
          sessionId = sessionId,
          httpStatusCode = httpStatusCode,
        )
      )
  }

  // success telemetry
  getOrNull()?.let { response ->
    metricsReporter
      .logTransformEvent(
        TransformEvent.SuccessResponse(
          response.metadata.get("SML_METADATA") as? SmlMetadata
            ?: SmlMetadata.NONE,
          latency,
          response.modifiedFiles
            .flatMap { it.citations }
            .map {
              // Citations from every modified file are flattened into one list, and each
              // citation's action and source kind is mapped to its metrics enum.
              CitationInfo(
                action = when (it.action) {
                  CitationAction.CITE_INDIRECT ->
                    CitationInfo.Action.CITE_INDIRECT
                  CitationAction.CITE_DIRECT ->
                    CitationInfo.Action.CITE_DIRECT
                  CitationAction.BLOCK -> CitationInfo.Action.BLOCK
                },
                type = when (it) {
                  is Citation.LocalFile ->
                    CitationInfo.Type.LOCAL_FILE
                  is Citation.RemoteRepository ->
                    CitationInfo.Type.REMOTE_REPOSITORY
                  is Citation.Web -> CitationInfo.Type.WEB
                },
              )
            },
          request.kind,
          phase,
          sessionId,
          null,
        )
      )
  }
}

/**
 * The system message asks for this reply format, and the parsing in run depends on it.
 */
private const val TRANSFORM_INSTRUCTION =
  "Code transform: reply only with fenced code blocks, each starting with a // comment naming the file's path."
/**
 * Captures a fenced block's body after an optional language tag, lazily up to the first closing
 * fence. For example, "```kotlin\n// src/A.kt\nfun a() {}\n```" captures "// src/A.kt\nfun a()
 * {}", and DOT_MATCHES_ALL lets the capture span lines.
 */
private val CODE_BLOCK = Regex("```[\\w+#.-]*\\n(.*?)\\n```", RegexOption.DOT_MATCHES_ALL)

sealed class TransformError(message: String) : Exception(message) {
  // Thrown when the joined reply text is blank, including whitespace only.
  class EmptyResponse : TransformError("The model sent an empty reply")

  // Thrown when the reply has no code block or a block does not start with a path comment. The
  // metadata is kept so the error event can carry it.
  class InvalidFormat(val smlMetadata: SmlMetadata?) : TransformError("The model's reply has no code block naming a file")
}

// Sending the previous request again counts as a regeneration.
class AidaTransformService(private val model: Model) : TransformService {
  /**
   * One id per service instance, attached to every request and response event.
   */
  private val sessionId = UUID.randomUUID().toString()
  /**
   * Compared with == against the next request to detect a regeneration.
   */
  private var lastRequest: TransformRequest? = null
  private var lastResult: TransformResultEvent? = null

  override suspend fun transform(request: TransformRequest, project: Project): Result<TransformResult> {
    val last = lastResult
    // For example, a first call gives 0, the same request after that success gives 1, the same
    // request again gives 2, and a different request gives 0.
    val regenerations = if (last != null && lastRequest == request) last.transformResult.regenerationCount + 1 else 0
    // getPhase reads only regenerationCount from this event, so an empty file list is enough here.
    val phase = getPhase(TransformResultEvent(TransformResult(emptyList(), regenerationCount = regenerations)), last == null)
    request.reportRequest(phase, sessionId)
    // Latency is wall-clock milliseconds covering prompt building, generation and parsing.
    val start = System.currentTimeMillis()
    val result = try {
      Result.success(run(request, project, regenerations))
    } catch (e: CancellationException) {
      // Rethrown so coroutine cancellation propagates, which means no response is logged and the
      // state is left unchanged.
      throw e
    } catch (e: Exception) {
      Result.failure(e)
    }
    result.reportResponse(request, phase, System.currentTimeMillis() - start, sessionId)
    // lastRequest is updated even on failure, but lastResult changes only on success. A request
    // that fails first therefore still counts as a first request next time.
    lastRequest = request
    result.onSuccess { lastResult = TransformResultEvent(it) }
    return result
  }

  private suspend fun run(request: TransformRequest, project: Project, regenerations: Int): TransformResult {
    val prompt = PromptBuilderImpl(project).apply {
      systemMessage { text(TRANSFORM_INSTRUCTION) }
      context { files(request.fileContexts.map { Prompt.ContextFile(it.file) }) }
      userMessage { text((request as? TransformRequest.CustomTransform)?.query ?: "Document the code at the caret.") }
    }.build()
    // The whole stream is collected before any check, and non-text content is dropped.
    val contents = model.generateContent(prompt, GenerationConfig(useCache = false)).toList().filterIsInstance<Content.TextContent>()
    val citations = contents.flatMap { it.citations }
    // The first chunk with SML metadata wins.
    val metadata = contents.firstNotNullOfOrNull { it.metadata["SML_METADATA"] as? SmlMetadata }
    // One blocking citation fails the whole transform before the text is inspected.
    if (citations.any { it.action == CitationAction.BLOCK }) throw TransformFailedException(TransformFailedException.Reason.CITATIONS_BLOCKED)
    val text = contents.joinToString("") { it.text }
    if (text.isBlank()) throw TransformError.EmptyResponse()
    // Each code block becomes one file, and a reply without blocks fails as InvalidFormat through
    // ifEmpty.
    val files = CODE_BLOCK.findAll(text).map { block ->
      val lines = block.groupValues[1].split('\n', limit = 2)
      // One block without a leading // line rejects the whole reply.
      if (!lines[0].startsWith("//")) throw TransformError.InvalidFormat(metadata)
      // A relative path is joined to the project base path. For example, "src/A.kt" becomes
      // basePath + "/src/A.kt".
      val path = lines[0].removePrefix("//").trim().let { if (File(it).isAbsolute) it else "${project.basePath}/$it" }
      // The body is everything after the path line, or empty if the block holds only that line.
      val body = lines.getOrElse(1) { "" }
      // Exact string match on path, so a file that matches becomes a ChangedFile and any other
      // path becomes a NewFile. Every file receives the reply's full citation list.
      request.fileContexts.firstOrNull { it.file.path == path }?.let { ModifiedFile.ChangedFile(it.file, body, citations) }
        ?: ModifiedFile.NewFile(path, body, citations)
    }.toList().ifEmpty { throw TransformError.InvalidFormat(metadata) }
    // Metadata is stored under the same key that reportResponse reads, and the count is stored so
    // the next identical request can increase it.
    return TransformResult(files, mapOf("SML_METADATA" to (metadata ?: SmlMetadata.NONE)), regenerations)
  }
}
