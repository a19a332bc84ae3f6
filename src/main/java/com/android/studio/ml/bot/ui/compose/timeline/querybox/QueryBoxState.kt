/*
 * Holds the editable state of a query box: the text field, its latest text layout, a completion
 * start offset, and observable lists of history entries, image attachments, other attachments and
 * inline references. Each of these is backed by Compose snapshot state, so reads in composition
 * are tracked and writes trigger recomposition. The companion create functions build an empty
 * instance and then fill the text field and lists in place. Only the four constructor lists take
 * part in data-class equality and copy, so the text field, layout and completion index are left
 * out of equals, hashCode and copy.
 */
package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import com.android.studio.ml.bot.configuration.QueryHistoryEntry
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment

/** State holder for a [QueryBox]. */
internal data class QueryBoxState(
  val queryHistory: SnapshotStateList<HistoryEntry> = mutableStateListOf(),
  val imageAttachments: SnapshotStateList<ImageAttachment> = mutableStateListOf(),
  val otherAttachments: SnapshotStateList<Attachment> = mutableStateListOf(),
  val inlineReferences: SnapshotStateList<InlineReference> = mutableStateListOf(),
) {

  /**
   * A val, so the instance is never replaced; callers mutate it through edit, and copy() gives the
   * new object a fresh empty TextFieldState.
   */
  val textFieldState: TextFieldState by mutableStateOf(TextFieldState())

  /**
   * Stays null until a layout result is assigned.
   */
  var textLayoutResult: TextLayoutResult? by mutableStateOf(null)

  var completionStartIndex: Int? by mutableStateOf(null)

  init {
    // Construction fails with IllegalStateException if any image attachment is passed in
    // otherAttachments.
    check(otherAttachments.none { it is ImageAttachment }) {
      "Image attachments must be added to imageAttachments, not to otherAttachments"
    }
  }

  constructor(
    queryHistoryEntries: List<QueryHistoryEntry> = emptyList()
  ) : this(
    queryHistory =
      SnapshotStateList<HistoryEntry>().apply {
        // with(QueryBoxController) brings the asHistoryEntries extension into scope to convert the
        // stored entries.
        addAll(with(QueryBoxController) { queryHistoryEntries.asHistoryEntries() })
      },
    imageAttachments = SnapshotStateList(),
  )

  internal data class HistoryEntry(
    val query: String,
    val references: List<InlineReference>,
    val timestamp: Long,
  ) : SelectableListController.Item {
    // Declared in the body, so entries that differ only in selection are still equal and hash
    // alike.
    override var isSelected: Boolean by mutableStateOf(false)
  }

  /**
   * Represents an inline reference within the query text.
   *
   * @param range The range of the reference in the [TextFieldState.text].
   * @param text The text identifying the reference as it appears in the [TextFieldState.text].
   * @param referencedItem The underlying item referenced by this inline reference.
   */
  internal data class InlineReference(
    val range: TextRange,
    val text: String,
    val referencedItem: QueryReference,
  )

  companion object {
    /** Creates a [QueryBoxState] from the provided [TextFieldState]. */
    fun create(initialTextFieldState: TextFieldState): QueryBoxState {
      val state = QueryBoxState()
      // Copies the text and selection into the new state's own field instead of sharing the given
      // instance, so later edits leave the argument unchanged.
      state.textFieldState.edit {
        append(initialTextFieldState.text)
        // Set after the append, because the buffer is empty until then and the range must fall
        // within the copied text.
        selection = initialTextFieldState.selection
      }

      return state
    }

    /** Creates a [QueryBoxState] from the provided values. */
    fun create(
      queryText: String = "",
      queryHistory: List<HistoryEntry> = listOf(),
      imageAttachments: List<ImageAttachment> = listOf(),
      otherAttachments: List<Attachment> = listOf(),
    ): QueryBoxState {
      val state = QueryBoxState()
      // Inline references are not populated here, so the list starts empty even if queryText
      // contains reference text.
      state.textFieldState.edit { append(queryText) }
      state.queryHistory.addAll(queryHistory)
      state.imageAttachments.addAll(imageAttachments)
      state.otherAttachments.addAll(otherAttachments)

      return state
    }
  }
}
