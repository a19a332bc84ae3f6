/*
 * Models a chat exchange as a sealed hierarchy: a user Request, then the response chunks streamed
 * back for it. Every chunk carries SmlMetadata naming its trace and model. The chunk kinds are
 * text, code, blocked code, errors, citations and an end-of-message marker, which can hold topics
 * and name suggestions. ModelError pairs a message with a severity.
 */
package com.android.studio.ml

import androidx.compose.ui.text.TextRange
import com.android.studio.ml.bot.parse.CodeBlockAction
import com.android.studio.ml.bot.parse.CodeFragment
import com.android.studio.ml.bot.parse.NameSuggestions
import com.android.studio.ml.bot.parse.Topic
import com.android.studio.ml.bot.parse.codeFragmentsOf
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.MimeType

sealed interface SmlConversation {
  data class Request(
    val text: String,
    val attachments: List<Attachment> = emptyList(),
    val inlineReferenceRanges: List<TextRange> = emptyList(),
    val isMarkdown: Boolean = false,
  ) : SmlConversation

  sealed interface ResponseChunk : SmlConversation {
    val metadata: SmlMetadata
  }

  data class TextChunk(
    val text: String,
    override val metadata: SmlMetadata,
    val isFeedbackDisabled: Boolean,
    val topics: List<Topic> = emptyList(),
  ) : ResponseChunk {
    // Only verified replies are built with feedback disabled.
    val verified: Boolean get() = isFeedbackDisabled
  }

  /**
   * language is null when the code's type is unknown; actions list what the user may do with the
   * block.
   */
  data class CodeChunk(val text: String, override val metadata: SmlMetadata, val language: MimeType?, val actions: List<CodeBlockAction>) :
    ResponseChunk {
    /**
     * Computed again by codeFragmentsOf on every read, never cached.
     */
    val fragments: List<CodeFragment> get() = codeFragmentsOf(text)
  }

  data class BlockedCodeChunk(override val metadata: SmlMetadata) : ResponseChunk

  data class ErrorChunk(val error: ModelError, override val metadata: SmlMetadata) : ResponseChunk {
    /**
     * Gives the error's message, so the chunk can be shown like a text chunk.
     */
    val text: String get() = error.message
  }

  data class CitationsChunk(val citations: List<Citation>, override val metadata: SmlMetadata) : ResponseChunk

  data class EndOfMessage(
    override val metadata: SmlMetadata,
    val topics: List<Topic> = emptyList(),
    val nameSuggestions: NameSuggestions? = null,
  ) : ResponseChunk
}

/**
 * Defaults are trace 0 and an empty model id; NONE is that default, and being a data class it
 * compares by value.
 */
data class SmlMetadata(val traceId: Long = 0, val modelId: String = "") {
  companion object {
    val NONE = SmlMetadata()
  }
}

data class ModelError(val message: String, val severity: Severity = Severity.ERROR) {
  enum class Severity { WARNING, ERROR }
}
