/*
 * Describes code transforms. A TransformRequest, either a free-form query or a request to document
 * an element, names files and caret positions; a TransformService turns it into a Result that
 * holds a TransformResult, whose changed or new files each carry citations.
 * NotImplementedTransformService fails every request. The TransformEvent types carry metrics for
 * requests, errors and successes, tagged with kind and phase.
 */
package com.android.studio.ml

import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile

interface TransformService {
  /**
   * Failure comes back inside the Result, not as a thrown exception.
   */
  suspend fun transform(request: TransformRequest, project: Project): Result<TransformResult>
}

object NotImplementedTransformService : TransformService {
  /**
   * Fails for every request with an UnsupportedOperationException wrapped in the Result.
   */
  override suspend fun transform(request: TransformRequest, project: Project): Result<TransformResult> =
    Result.failure(UnsupportedOperationException("The active model provider can't transform code"))
}

sealed class TransformRequest {
  abstract val fileContexts: List<FileContext>

  data class CustomTransform(val query: String, override val fileContexts: List<FileContext>) : TransformRequest()

  data class DocumentElement(override val fileContexts: List<FileContext>) : TransformRequest()
}

data class FileContext(val file: VirtualFile, val mimeType: MimeType, val caretInfos: List<CaretInfo>) {
  /**
   * With no selection given, the range is empty at the caret, so offset 10 gives TextRange(10,
   * 10).
   */
  data class CaretInfo(val offset: Int, val selectionRange: TextRange = TextRange(offset, offset))
}

/**
 * regenerationCount starts at 0, and metadata is a free-form map that is empty by default.
 */
data class TransformResult(val modifiedFiles: List<ModifiedFile>, val metadata: Map<String, Any> = emptyMap(), val regenerationCount: Int = 0)

sealed class ModifiedFile {
  abstract val citations: List<Citation>

  /**
   * ChangedFile holds the whole new text of an existing file; NewFile holds only a path string,
   * since no file exists yet.
   */
  data class ChangedFile(val file: VirtualFile, val newText: String, override val citations: List<Citation>) :
    ModifiedFile()

  data class NewFile(val path: String, val text: String, override val citations: List<Citation>) :
    ModifiedFile()
}

data class TransformResultEvent(val transformResult: TransformResult)

/**
 * The message includes the reason's name, as in "The transform failed: CITATIONS_BLOCKED".
 */
class TransformFailedException(val reason: Reason) : RuntimeException("The transform failed: $reason") {
  enum class Reason { CITATIONS_BLOCKED }
}

sealed interface TransformEvent {
  enum class Kind { CUSTOM, DOCUMENT }
  enum class Phase { INITIAL_TRANSFORM, REFINE, REGENERATE }
  enum class ErrorCause { CITATIONS_BLOCKED, EMPTY_RESPONSE, INVALID_FORMAT, BACKEND_ERROR, RUNTIME_EXCEPTION }

  data class Request(val fileType: VirtualFile, val contentLength: Int, val contextLength: Int, val kind: Kind, val phase: Phase, val sessionId: String?) :
    TransformEvent

  data class ErrorResponse(
    val errorCause: ErrorCause, val errorType: Class<out Throwable>, val kind: Kind, val smlMetadata: SmlMetadata?,
    val phase: Phase, val sessionId: String?, val httpStatusCode: Int?,
  ) : TransformEvent

  data class SuccessResponse(
    val smlMetadata: SmlMetadata, val latency: Long, val citations: List<CitationInfo>, val kind: Kind,
    val phase: Phase, val sessionId: String?, val httpStatusCode: Int?,
  ) : TransformEvent

  data class CitationInfo(val action: Action, val type: Type) {
    enum class Action { CITE_INDIRECT, CITE_DIRECT, BLOCK }
    enum class Type { LOCAL_FILE, REMOTE_REPOSITORY, WEB }
  }
}
