package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange

import com.android.studio.ml.ChatBotEvent.QueryBoxEvent
import com.android.studio.ml.ChatBotEvent.QueryBoxEventMetadata
import com.android.studio.ml.ChatBotEvent.QueryBoxEventType.COMPLETION_DISMISSED
import com.android.studio.ml.ChatBotEvent.QueryBoxEventType.COMPLETION_STARTED
import com.android.studio.ml.ChatBotEvent.QueryBoxEventType.REFERENCE_ADDED
import com.android.studio.ml.ChatBotEvent.QueryBoxEventType.REFERENCE_DELETED
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.bot.configuration.QueryHistoryEntry
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState.HistoryEntry
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState.InlineReference
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresEdt

import kotlin.coroutines.CoroutineContext
import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

import org.jetbrains.annotations.TestOnly

/**
 * Manages events and state updates for QueryBox, e.g. text inserts, deletions, selections.
 *
 * @param queryBoxState data model for the QueryBox
 */
internal class QueryBoxController(
  val queryBoxState: QueryBoxState,
  project: Project,
  scope: CoroutineScope,
  edtDispatcher: CoroutineContext,
  val completionPopupController: CompletionPopupController = CompletionPopupController(
    noDuplicateReferencesFilter(queryBoxState),
    scope,
    CombinedReferenceLookupProvider(),
    project
  )
) {
  /**
   * All four callbacks do the same thing: they replace the query text and then the inline
   * references with the chosen history entry's values.
   */
  private var _historyPopupController = HistoryPopupController(
    queryBoxState.queryHistory,
    { query: String, references: List<InlineReference> ->
      setQuery(query)
      setInlineReferences(references)
    },
    { query: String, references: List<InlineReference> ->
      setQuery(query)
      setInlineReferences(references)
    },
    { query: String, references: List<InlineReference> ->
      setQuery(query)
      setInlineReferences(references)
    },
    { query: String, references: List<InlineReference> ->
      setQuery(query)
      setInlineReferences(references)
    }
  )

  var historyPopupController: HistoryPopupController
    /**
     * Only tests may swap the popup controller; production code always uses the one built above.
     */
    @TestOnly set(mockPopupController) { _historyPopupController = mockPopupController }
    get() = _historyPopupController

  /**
   * Set by setSelection just before each change, so validateSelection can compare old and new
   * carets to tell which way the caret moved.
   */
  private var previousSelection: TextRange? = null // Used to determine movement of cursor

  init {
    // Reacts to every change of the text field's text or selection.
    scope.launch(edtDispatcher) {
      // Emits the text and selection as one pair, so a change to either reruns completion and
      // reference checks; collectLatest drops an unfinished pass when a newer state arrives.
      snapshotFlow {
        queryBoxState.textFieldState.text to queryBoxState.textFieldState.selection
      }.collectLatest {
        if (ApplicationManager.getApplication().isUnitTestMode) {
          Logger.getInstance(CoroutineScope::class.java).info("Observed new text field state:\n Text=${it.first}\n Selection=${it.second}")
        }
        // Completion state is updated before references are rescanned.
        updateCompletionState()
        updateReferences()
      }
    }
  }

  companion object {
    const val NBSP = '\u00A0' // non-breakable space
    /**
     * Hides file completions whose file is already referenced inline, so the same file cannot be
     * added twice.
     */
    private fun noDuplicateReferencesFilter(state: QueryBoxState): (QueryReference) -> Boolean {
      return { completion ->
        val fileReference = completion as? FileReference
        fileReference == null || state.inlineReferences.none { it.referencedItem.let { (it as? FileReference)?.file } == fileReference.file }
      }
    }

    /**
     * Creates a list of [HistoryEntry] objects from the valid entries,
     * sorted by their timestamp.
     */
    fun List<QueryHistoryEntry>.asHistoryEntries(): List<HistoryEntry> {
      // Entries failing isValid are dropped before the non-null assertions on query and timestamp;
      // the result is ordered oldest first.
      return filter { it.isValid() }
        .map { HistoryEntry(it.query!!, it.references, it.timestamp!!) }
        .sortedBy { it.timestamp }
    }
  }

  /** Sets the contents of the Compose text field with [text]. */
  @RequiresEdt
  fun setQuery(text: String) {
    if (ApplicationManager.getApplication().isUnitTestMode) {
      Logger.getInstance(QueryBoxController::class.java).info("setQuery($text)")
    }
    queryBoxState.textFieldState.edit { replace(0, length, text) }
  }

  /**
   * Sets the position of the caret or current text selection.
   * @param selection the new text selection.
   */
  @RequiresEdt
  fun setSelection(selection: TextRange) {
    if (ApplicationManager.getApplication().isUnitTestMode) {
      Logger.getInstance(QueryBoxController::class.java).info("setSelection($selection)")
    }
    // Records the old selection before the edit; validateSelection reads it to pick a direction.
    previousSelection = queryBoxState.textFieldState.selection
    queryBoxState.textFieldState.edit { this.selection = selection }
  }

  @RequiresEdt
  fun setInlineReferences(references: List<InlineReference>) {
    with(queryBoxState.inlineReferences) {
      clear()
      addAll(references)
    }
  }

  /** Updates the UI with previously saved queries. */
  fun setHistory(historyEntries: List<QueryHistoryEntry>) {
    queryBoxState.queryHistory.clear()
    queryBoxState.queryHistory.addAll(historyEntries.asHistoryEntries())
  }

  /** Updates the state when an autocompletion suggestion is accepted by the user. */
  @RequiresEdt
  fun onCompletionAccepted(textLayoutResult: TextLayoutResult) {
    if (ApplicationManager.getApplication().isUnitTestMode) {
      Logger.getInstance(QueryBoxController::class.java).info("onCompletionAccepted()")
    }
    // Does nothing unless a completion is selected and a session is active.
    val selectedCompletion = completionPopupController.selectedCompletion ?: return
    val completionStartIndex = queryBoxState.completionStartIndex ?: return
    // cancelled = false, so accepting a completion never logs COMPLETION_DISMISSED.
    resetCompletionState(cancelled = false)
    updateReferences()
    val caretIndex = queryBoxState.textFieldState.selection.end
    val selectedCompletionText = selectedCompletion.reference.shortName
    // completionStartIndex points just past the '@', so the '@' itself is one earlier and is
    // replaced along with the typed prefix.
    val atIndex = completionStartIndex - 1
    // At the start of a line, no separating space is inserted before the reference.
    val isAtStartOfLine =
      with(textLayoutResult) { getLineStart(getLineForOffset(atIndex)) == atIndex }
    if (ApplicationManager.getApplication().isUnitTestMode) {
      Logger.getInstance(QueryBoxController::class.java).info("Adding completion...")
    }
    val (newTextFieldContents, newReferenceRange) =
      with(queryBoxState.textFieldState.text.toString()) {
        addCompletion(atIndex, caretIndex, selectedCompletionText, isAtStartOfLine)
      }
    setQuery(newTextFieldContents)
    // Puts the caret right after the trailing NBSP of the new reference.
    setSelection(TextRange(newReferenceRange.end, newReferenceRange.end))
    val newReference = InlineReference(
      range = newReferenceRange,
      text = newTextFieldContents.substring(newReferenceRange.start, newReferenceRange.end),
      referencedItem = selectedCompletion.reference
    )
    val queryBoxEventMetadata = QueryBoxEventMetadata(newReference.referencedItem.category.toString())
    MetricsReporter.getInstance().logChatBotEvent(QueryBoxEvent(REFERENCE_ADDED, queryBoxEventMetadata))
    if (ApplicationManager.getApplication().isUnitTestMode) {
      Logger.getInstance(QueryBoxController::class.java).info("Adding new references...")
    }
    // The new reference is merged, sorted and validated against the text just set.
    updateReferences(newReference)
    makeReferencesUnique()
  }

  /** Updates the UI for an empty text field and caret at the start. */
  @RequiresEdt
  fun resetTextField() {
    if (ApplicationManager.getApplication().isUnitTestMode) {
      Logger.getInstance(QueryBoxController::class.java).info("resetTextField()")
    }
    setQuery("")
    setSelection(TextRange(0, 0))
  }

  /**
   * Clears any completion-related state.
   * @param cancelled Whether the completion context is being cancelled before completion
   */
  fun resetCompletionState(cancelled: Boolean) {
    if (ApplicationManager.getApplication().isUnitTestMode) {
      Logger.getInstance(QueryBoxController::class.java).info("resetCompletionState()")
    }
    if (cancelled) {
      // Only report if popup was open and cancelled
      MetricsReporter.getInstance().logChatBotEvent(QueryBoxEvent(COMPLETION_DISMISSED))
    }
    queryBoxState.completionStartIndex = null
    completionPopupController.reset()
  }

  /**
   * Updates [queryBoxState] with new or deleted references from the text field.
   *
   * @param newReference newly-added reference that may not be validated yet.
   */
  private fun updateReferences(newReference: InlineReference? = null) {
    if (ApplicationManager.getApplication().isUnitTestMode) {
      Logger.getInstance(QueryBoxController::class.java).info("updateReferences()")
    }
    // Sorting by start is required because the later scans walk references backwards and expect
    // text order.
    val references: MutableList<InlineReference> = (queryBoxState.inlineReferences + listOfNotNull(newReference)).sortedBy { it.range.start }.toMutableList()
    with(queryBoxState.inlineReferences) {
      clear()
      addAll(references)
    }
    // Partially deleted references must be removed before validateCurrentReferences rescans;
    // otherwise their broken text would just go unmatched.
    removeDeletedReferences()
    validateCurrentReferences()
    // Runs last so the caret is checked against the final reference ranges.
    validateSelection()
  }

  /**
   * Updates metrics and current list of references.
   * Rescans for the references' text and ranges and updates them only if found.
   * This should be called after removing any deleted explicit inline references.
   */
  private fun validateCurrentReferences() {
    val queryBoxText = queryBoxState.textFieldState.text.toString()
    val validReferences = mutableListOf<InlineReference>()
    var offset = queryBoxText.length
    // Walks from the last reference backwards, each match searched only before the previous match,
    // so identical texts map to distinct occurrences in order. A reference whose text is no longer
    // found is dropped.
    queryBoxState.inlineReferences.reversed().forEach { ref: InlineReference ->
      val refText = ref.text
      val start = queryBoxText.substring(0, offset).lastIndexOf(refText)
      if (start != -1) {
        val newRange = TextRange(start, start + refText.length)
        validReferences.add(InlineReference(newRange, refText, ref.referencedItem))
        offset = start
      }
    }
    if (ApplicationManager.getApplication().isUnitTestMode) {
      Logger.getInstance(QueryBoxController::class.java).info("New references: ${validReferences.joinToString(",") { it.text }}")
    }
    // Deletions are detected by referenced item, not by text or range, and each one logs
    // REFERENCE_DELETED.
    val deletedReferences = queryBoxState.inlineReferences.filter { it.referencedItem !in validReferences.map { it.referencedItem }.toSet() }
    deletedReferences.forEach {
      if (ApplicationManager.getApplication().isUnitTestMode) {
        Logger.getInstance(QueryBoxController::class.java).info("Deleting reference: ${it.text}")
      }
      MetricsReporter.getInstance().logChatBotEvent(QueryBoxEvent(REFERENCE_DELETED))
    }
    queryBoxState.inlineReferences.apply {
      clear()
      addAll(validReferences.sortedBy { it.range.start })
    }
  }

  private fun removeDeletedReferences() {
    val currentText = queryBoxState.textFieldState.text.toString()
    val (newText, newCaret) = currentText.removeDeletedReferences(
      queryBoxState.inlineReferences,
      queryBoxState.textFieldState.selection.end
    )
    if (newText != currentText) {
      setQuery(newText)
      setSelection(TextRange(newCaret, newCaret))
    }
  }

  /** Moves the selection out of any inline reference it would otherwise land in. */
  private fun validateSelection() {
    val currentTextFieldState = queryBoxState.textFieldState
    val newSelection = findValidSelection(
      queryBoxState.inlineReferences,
      currentTextFieldState.selection,
      previousSelection ?: TextRange(0, 0)
    )
    setSelection(newSelection)
  }

  /**
   * Renames file references that share a short name so that each one shows
   * enough trailing path segments to tell it apart from the others.
   */
  private fun makeReferencesUnique() {
    val duplicateReferenceGroups = queryBoxState.inlineReferences
      .groupBy { it.referencedItem.shortName }
      .values
      .filter { it.size > 1 }
    for (group in duplicateReferenceGroups) {
      for (inlineReference in group) {
        // Only file references are renamed.
        val reference = inlineReference.referencedItem as? FileReference ?: continue
        val path = reference.file.path
        // Looks up the current entry by path, because earlier renames in this loop shift ranges
        // and the group holds stale copies.
        val actualReference = queryBoxState.inlineReferences.single {
          (it.referencedItem as? FileReference)?.file?.path == path
        }
        val conflicts = group.filter { it != inlineReference }
        // Example: for "a/src/Main.kt" against "b/src/Main.kt", segments are ["src","a"]; the
        // suffix grows "src/Main.kt" (still conflicts) then "a/src/Main.kt" (unique).
        val segments = path.split("/").reversed().drop(1)
        var suffix = path.substringAfterLast("/")
        for (segment in segments) {
          suffix = "$segment/$suffix"
          // Stop once no other reference in the group ends with the same suffix.
          if (!conflicts.any { (it.referencedItem as? FileReference)?.file?.path?.endsWith(suffix) == true }) {
            break
          }
        }
        // Uses the same NBSP padding as addCompletion, so later text scans still match it.
        val newReferenceText = "$NBSP@$suffix$NBSP"
        if (newReferenceText != inlineReference.text) {
          queryBoxState.textFieldState.edit {
            replace(actualReference.range.start, actualReference.range.end, newReferenceText)
          }
          queryBoxState.inlineReferences.remove(inlineReference)
          queryBoxState.inlineReferences.add(
            InlineReference(
              TextRange(actualReference.range.start, actualReference.range.start + newReferenceText.length),
              newReferenceText,
              actualReference.referencedItem
            )
          )
          // Rescans so the ranges of the other references reflect the changed text length.
          updateReferences()
        }
      }
    }
  }

  private fun String.addCompletion(
    startIndex: Int,
    caretIndex: Int,
    completion: String,
    isAtStartOfLine: Boolean
  ): Pair<String, TextRange> {
    // Both bounds start at the '@' position and grow as characters are appended.
    var refStartIndex = startIndex; var refEndIndex = startIndex
    val beforeText = this.substring(0, startIndex)
    val afterText = this.substring(caretIndex, this.length)
    val newString = buildString {
      append(beforeText)
      // A preceding NBSP does not count, so a reference typed right after another one still gets a
      // plain space.
      val isAfterRegularSpace = beforeText.lastOrNull() == ' '
      if (!isAtStartOfLine && !isAfterRegularSpace) {
        append(" ")
        refStartIndex++
        refEndIndex++
      }
      append(NBSP)
      refEndIndex++
      append("@${completion}")
      // The 1 accounts for the '@'. Example: "see @Ma" with '@' at 4, caret 7, completion "Main"
      // gives "see ␣@Main␣" (␣ = NBSP) and range 4..11.
      refEndIndex += 1 + completion.length
      append(NBSP)
      refEndIndex++
      append(afterText)
    }
    return newString to TextRange(refStartIndex, refEndIndex)
  }

  /**
   * Removes the references whose text was partially deleted and returns
   * the resulting text together with the adjusted caret position.
   */
  private fun String.removeDeletedReferences(
    currentReferences: List<InlineReference>,
    initialCaretPosition: Int
  ): Pair<String, Int> {
    var offset = this.length
    val rangesToDelete = mutableListOf<TextRange>()
    // References are scanned last to first, each searched only before the previous match.
    for (i in currentReferences.indices.reversed()) {
      val ref = currentReferences[i]
      var start = substring(0, offset).lastIndexOf(ref.text)
      if (start != -1) {
        offset = start
        continue
      } else {
        // The full text is missing but all of it but its last (or first) character is present: the
        // closing (or opening) NBSP was just deleted, so the whole reference is
        // removed. A reference missing more than that is left here for validateCurrentReferences
        // to drop.
        start = substring(0, offset).run { max(lastIndexOf(ref.text.dropLast(1)), lastIndexOf(ref.text.drop(1))) }
        if (start == -1) { continue }
      }
      rangesToDelete.add(ref.range)
      offset = start
    }
    var newText = this
    var newCaretPosition = initialCaretPosition
    var nTrims = 0
    rangesToDelete.forEach { originalRange ->
      val nudgedRange = TextRange(originalRange.start - nTrims, originalRange.end - nTrims)
      // The range end is reduced by one because one character of the reference is already gone.
      newText = newText.replaceRange(nudgedRange.start, nudgedRange.end - 1, "")
      nTrims += originalRange.length
      // Moves the caret back only for ranges starting before it, by the removed length minus any
      // part of the range that extends past the caret.
      if (nudgedRange.start < newCaretPosition) {
        newCaretPosition =
          newCaretPosition - originalRange.length + max(0, nudgedRange.end - newCaretPosition)
      }
    }
    return newText to newCaretPosition
  }

  /**
   * Returns a selection that does not cover any existing inline references.
   *
   * @param intendedSelection The current selection that may potentially
   *  overlap with existing inline references.
   * @param previousSelection The previous selection before the current update.
   */
  private fun findValidSelection(
    inlineReferences: MutableList<InlineReference>,
    intendedSelection: TextRange,
    previousSelection: TextRange
  ): TextRange {
    // A non-empty selection widens outward: its start moves to a reference start and its end to a
    // reference end.
    if (intendedSelection.length > 0) {
      return TextRange(
        moveOutOfReference(inlineReferences, intendedSelection.start, false),
        moveOutOfReference(inlineReferences, intendedSelection.end, true)
      )
    } else {
      // A caret coming from a range selection, or moved right, jumps to the end of a reference it
      // lands in; otherwise it jumps to the start.
      val moveForwards = previousSelection.length > 0 || intendedSelection.start > previousSelection.start
      val newCaretPosition = moveOutOfReference(inlineReferences, intendedSelection.start, moveForwards)
      return TextRange(newCaretPosition, newCaretPosition)
    }
  }

  /**
   * If [offset] is contained within an [InlineReference], it is moved to preserve
   * the direction of movement.
   *
   * @param inlineReferences The current list of explicit references in text.
   * @param offset The character index to verify against existing inline references.
   * @param moveForwards Whether the current cursor position was moved forward.
   *
   * @return A valid character index within the text if it did not lie inside any inline reference.
   */
  private fun moveOutOfReference(
    inlineReferences: MutableList<InlineReference>,
    offset: Int,
    moveForwards: Boolean
  ): Int {
    // TextRange.contains excludes the end, so only offsets strictly inside a reference match. If
    // none or more than one reference matches, the offset is returned unchanged.
    val conflictingReference = inlineReferences.singleOrNull {
      // Offsets at the start or the end of the reference lie outside of it.
      offset in TextRange(it.range.start + 1, it.range.end)
    }
    return conflictingReference?.let {
      if (moveForwards) it.range.end else it.range.start
    } ?: offset
  }

  /** Checks whether to start a new completion context and its corresponding state. */
  internal fun updateCompletionState() {
    val cursorPosition = queryBoxState.textFieldState.selection.end
    val text = queryBoxState.textFieldState.text
    val currentCompletionIndex = queryBoxState.completionStartIndex
    // A session stays alive only while the caret is after the '@'; moving the caret before it, or
    // to offset 0, ends the session.
    if (cursorPosition > 0 && (currentCompletionIndex == null || currentCompletionIndex <= cursorPosition)) {
      val lastTypedChar = text[cursorPosition - 1]
      val newCompletionStartIndex = when {
        // Typing '@' starts a new session right after it, replacing any active one.
        lastTypedChar == '@' -> cursorPosition
        // Any other character outside the allowed set ends the session.
        !isAllowedForCompletion(lastTypedChar) -> null
        else -> currentCompletionIndex
      }
      if (newCompletionStartIndex == null) {
        // Logs a dismissal only if a session was active.
        resetCompletionState(cancelled = currentCompletionIndex != null)
        return
      }

      // Typed char is not terminal. Continue or initialize completion
      queryBoxState.completionStartIndex = newCompletionStartIndex
      // The prefix runs from just after the '@' to the caret, trimmed of whitespace.
      val newCompletionPrefix = text.subSequence(newCompletionStartIndex, cursorPosition).toString().trim()
      if (currentCompletionIndex == null) {
        if (ApplicationManager.getApplication().isUnitTestMode) { Logger.getInstance(QueryBoxController::class.java).info("New completion session started") }
        // Logged only when no session was active before; restarting with a second '@' is not
        // counted again.
        MetricsReporter.getInstance().logChatBotEvent(QueryBoxEvent(COMPLETION_STARTED))
      }
      completionPopupController.onCompletionPrefixChanged(newCompletionPrefix)
    } else {
      resetCompletionState(cancelled = currentCompletionIndex != null)
    }
  }

  /** Leading character is valid for triggering autocompletion if this returns true. */
  private fun isAllowedForCompletion(char: Char) =
    char.isLetterOrDigit() || char == '_' || char == '.' || char == '-' || char == '/'
}
