/*
 * Models the conversation timeline's messages as a closed set of two kinds: a user question with
 * its chunks and attachments, and a bot response. The bot response keeps its chunks in a Compose
 * snapshot list that callers on the EDT grow or patch with addChunk and replaceChunk. Its citation
 * lists are also snapshot lists, and derived states report whether each is non-empty.
 * getCitationsForCode rebuilds the response's raw markdown from its chunks, finds the given code
 * in it and asks CitationUtils for citations covering that span.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.ImageBitmap
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.studio.ml.util.CitationUtils
import com.android.tools.idea.studiobot.Citation
import com.intellij.openapi.util.TextRange
import com.intellij.util.concurrency.annotations.RequiresEdt

/** Data model for a message in the conversation timeline. */
sealed interface ComposeMessage {
  val id: Long
  val chunks: List<ComposeChunk>

  /**
   * Offsets come from the first match in the rebuilt text, so the rebuild must reproduce fenced
   * code blocks. Example: a Markdown chunk "Hi " followed by a Code chunk with suffix "kotlin" and
   * text "val a" gives "Hi ```kotlin\nval a\n```". Searching it for "val a" yields the range 13 to
   * 18.
   */
  fun getCitationsForCode(codeText: String): List<Citation> {
    // User questions don't have code citations.
    if (this !is BotResponse) return emptyList()

    val raw = chunks.joinToString(separator = "") {
      when (it) {
        is ComposeChunk.Markdown -> it.rawText
        is ComposeChunk.Code -> {
          // A null language gives an empty suffix, and substringAfter returns the whole string
          // when it holds no "/".
          val suffix = it.code.language?.toString().orEmpty().substringAfter("/")
          "```" + suffix + "\n" + it.code.text + "\n```"
        }
        else -> ""
      }
    }

    val start = raw.indexOf(codeText)
    if (start == -1) return emptyList()

    val codeTextRange = TextRange(start, start + codeText.length)
    return CitationUtils.getCitationsForRange(citations, codeTextRange)
  }

  data class UserQuestion(
    override val id: Long,
    override val chunks: List<ComposeChunk>,
    val avatar: ImageBitmap?,
    val imageAttachments: List<ImageAttachment>,
    val otherAttachments: List<Attachment>,
  ) : ComposeMessage {
    init {
      // Fails construction with IllegalStateException if any image ends up in the wrong list.
      check(otherAttachments.none { it is ImageAttachment }) {
        "Image attachments must be added to imageAttachments, not to otherAttachments"
      }
    }

    override fun toString(): String =
      "UserQuestion(id=$id, " +
        "chunks=${chunks.size}, " +
        "avatar=$avatar, " +
        "imageAttachments=$imageAttachments, " +
        "otherAttachments=$otherAttachments)"
  }

  data class BotResponse(
    override val id: Long,
    val initialChunks: List<ComposeChunk> = listOf(),
    val verifiedResponseChunks: SnapshotStateList<ComposeChunk> = mutableStateListOf(),
    val citations: SnapshotStateList<Citation> = mutableStateListOf(),
    val webCitations: SnapshotStateList<Citation> = mutableStateListOf(),
    val promptCitations: SnapshotStateList<Citation> = mutableStateListOf(),
    val inProgress: MutableState<Boolean> = mutableStateOf(true),
    val feedbackModel: MutableState<MessageFeedbackModel?> = mutableStateOf(null),
  ) : ComposeMessage {
    /**
     * Seeded once from initialChunks, so later edits to that list are not seen.
     */
    private val _chunks: SnapshotStateList<ComposeChunk> =
      mutableStateListOf<ComposeChunk>().apply { addAll(initialChunks) }

    override val chunks: List<ComposeChunk>
      get() = _chunks.toList()

    val hasVerifiedChunks: State<Boolean> = derivedStateOf { verifiedResponseChunks.isNotEmpty() }
    val hasWebCitations: State<Boolean> = derivedStateOf { webCitations.isNotEmpty() }
    val hasPromptCitations: State<Boolean> = derivedStateOf { promptCitations.isNotEmpty() }

    @RequiresEdt
    fun addChunk(chunk: ComposeChunk) {
      _chunks.add(chunk)
    }

    @RequiresEdt
    fun replaceChunk(old: ComposeChunk, new: ComposeChunk) {
      // Matches by equals and replaces only the first equal chunk. It silently does nothing when
      // old is absent.
      val index = _chunks.indexOf(old)
      if (index >= 0) {
        _chunks[index] = new
      }
    }

    /**
     * Prints chunk counts rather than chunk contents.
     */
    override fun toString(): String =
      "BotResponse(chunks=${chunks.size}, " +
        "id=$id, " +
        "verifiedResponseChunks=${verifiedResponseChunks.size}, " +
        "citations=$citations, " +
        "inProgress=${inProgress.value}, " +
        "feedbackModel=${feedbackModel.value})"
  }
}
