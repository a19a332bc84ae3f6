/*
 * Defines the closed set of chunk kinds that a timeline message is shown as. Every kind carries
 * the id of its message and its metadata, so a renderer can switch over them exhaustively and
 * still group chunks by message.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.ui.text.TextRange
import com.android.studio.ml.ModelError
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.tools.idea.studiobot.Citation
import org.jetbrains.jewel.markdown.MarkdownBlock

sealed interface ComposeChunk {
  val messageId: Long
  val metadata: SmlMetadata

  /**
   * Keeps the raw text next to the parsed blocks. Citations default to none.
   */
  data class Markdown(
    val rawText: String,
    val children: List<MarkdownBlock>,
    override val messageId: Long,
    override val metadata: SmlMetadata,
    val citations: List<Citation> = emptyList(),
  ) : ComposeChunk

  /**
   * A code chunk with its fenced block and the actions offered for it.
   */
  data class Code(
    val code: SmlConversation.CodeChunk,
    val block: MarkdownBlock.CodeBlock.FencedCodeBlock,
    val actions: List<ChunkAction>,
    override val messageId: Long,
    override val metadata: SmlMetadata,
  ) : ComposeChunk

  /**
   * Carries no content, only the message id and metadata.
   */
  data class BlockedCode(override val messageId: Long, override val metadata: SmlMetadata) : ComposeChunk

  /**
   * Parsed error text together with the model error it came from.
   */
  data class Error(
    val rawText: String,
    val children: List<MarkdownBlock>,
    override val messageId: Long,
    override val metadata: SmlMetadata,
    val errorCode: ModelError,
  ) : ComposeChunk

  data class Citations(
    override val messageId: Long,
    override val metadata: SmlMetadata,
    val citations: List<Citation>,
  ) : ComposeChunk

  /**
   * The query text with its attachments and the TextRanges of its inline references.
   */
  data class Text(
    val text: String,
    val attachments: List<Attachment>,
    val inlineReferenceRanges: List<TextRange>,
    override val messageId: Long,
    override val metadata: SmlMetadata,
  ) : ComposeChunk
}
