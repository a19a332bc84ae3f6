package com.android.studio.ml.aida.transform

import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.TransformEvent
import com.android.studio.ml.TransformEvent.CitationInfo
import com.android.studio.ml.TransformFailedException
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformResult
import com.android.studio.ml.TransformResultEvent
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.CitationAction
import com.android.tools.idea.studiobot.StatusRuntimeException
import com.android.tools.idea.studiobot.toHttpStatusCode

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
  // The first request is always INITIAL_TRANSFORM whatever its regeneration count; later requests
  // count as REFINE only while the count is zero.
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
  // Each file length is converted to Int before summing, so the total is an Int like the selected
  // length.
  val contextLength = fileContexts.sumOf { it.file.length.toInt() }
  // Needs at least one file context: the file type comes from the first one, and first() throws on
  // an empty list.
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
  // A Result holds either a failure or a value, so exactly one of the two events below is logged
  // per call.
  val metricsReporter = MetricsReporter.getInstance()
  // error telemetry
  exceptionOrNull()?.let { error ->
    var httpStatusCode: Int? = null
    var smlMetadata: SmlMetadata? = null
    val cause = when (error) {
      is TransformFailedException -> {
        // Used as an expression, this when must cover every reason, so a new reason needs its own
        // error cause here.
        when (error.reason) {
          TransformFailedException.Reason.CITATIONS_BLOCKED -> TransformEvent.ErrorCause.CITATIONS_BLOCKED
        }
      }
      is TransformError.EmptyResponse -> TransformEvent.ErrorCause.EMPTY_RESPONSE
      is TransformError.InvalidFormat -> {
        // Only format failures carry SML metadata into the error event; other causes log it as
        // null.
        smlMetadata = error.smlMetadata
        TransformEvent.ErrorCause.INVALID_FORMAT
      }
      is StatusRuntimeException -> {
        // Only backend failures carry an HTTP status code.
        httpStatusCode = error.status.toHttpStatusCode()
        TransformEvent.ErrorCause.BACKEND_ERROR
      }
      else -> {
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
              // One entry per citation across all modified files, in file order; repeated
              // citations are not merged.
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
