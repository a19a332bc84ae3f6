/*
 * Backs the query box's popups. CompletionPopupController turns a typed prefix into file
 * references found by a background search of the project directory, and keeps the first result
 * selected. HistoryPopupController walks a shared history list and reports the selected entry's
 * query and references through callbacks. Both extend SelectableListController and mark the
 * selection with isSelected flags held in Compose state, so the popups redraw when the flags
 * change.
 */
package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState.HistoryEntry
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState.InlineReference
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

interface QueryReference {
  val shortName: String
  val category: Category

  enum class Category { FILES }
}

data class FileReference(val file: VirtualFile) : QueryReference {
  override val shortName: String get() = file.name
  override val category: QueryReference.Category get() = QueryReference.Category.FILES
}

// Candidates for a prefix: the project files whose name contains it.
internal class CombinedReferenceLookupProvider {
  fun lookup(project: Project, prefix: String): List<QueryReference> {
    val found = mutableListOf<VirtualFile>()
    fun visit(file: VirtualFile) {
      // Collection stops at 50 matches. Sorting happens afterwards, so these are the first 50 in
      // walk order, not the first 50 by name.
      if (found.size >= 50) return
      if (file.isDirectory) {
        // Directories whose names start with a dot are not entered.
        if (!file.name.startsWith(".")) file.children.forEach(::visit)
      } else if (file.name.contains(prefix, ignoreCase = true)) found += file
    }
    ProjectUtil.guessProjectDir(project)?.let(::visit)
    // Sorted by lowercased name, so case does not affect the order.
    return found.sortedBy { it.name.lowercase() }.map(::FileReference)
  }
}

internal class CompletionPopupController(
  private val filter: (QueryReference) -> Boolean,
  private val scope: CoroutineScope,
  private val provider: CombinedReferenceLookupProvider,
  private val project: Project,
) : SelectableListController<CompletionPopupController.Completion>() {
  class Completion(val reference: QueryReference) : SelectableListController.Item {
    override var isSelected: Boolean by mutableStateOf(false)
  }

  override val selectableItems: SnapshotStateList<Completion> = mutableStateListOf()
  val selectedCompletion: Completion? get() = selectableItems.firstOrNull { it.isSelected }
  private var lookupJob: Job? = null

  override fun onItemSelected(itemToSelect: Completion) {
    // Compares by identity, so exactly one item ends up selected, even among equal references.
    selectableItems.forEach { it.isSelected = it === itemToSelect }
  }

  fun onCompletionPrefixChanged(prefix: String) {
    // Cancelling the previous job keeps its result from replacing the items of a newer prefix;
    // withContext throws on return once its job is cancelled.
    lookupJob?.cancel()
    lookupJob = scope.launch {
      // The search and the filter run on the default pool. The list is then changed on the scope's
      // dispatcher.
      val references = withContext(Dispatchers.Default) { provider.lookup(project, prefix).filter(filter) }
      selectableItems.clear()
      selectableItems.addAll(references.map(::Completion))
      // The first result is preselected. An empty result leaves nothing selected.
      selectableItems.firstOrNull()?.isSelected = true
    }
  }

  fun reset() {
    lookupJob?.cancel()
    // Also cancels a pending lookup, so it cannot refill the list after the reset.
    selectableItems.clear()
  }
}

private typealias HistoryCallback = (query: String, references: List<InlineReference>) -> Unit

// Each callback gets the query and references of the selected history entry.
internal class HistoryPopupController(
  private val history: SnapshotStateList<HistoryEntry>,
  private val onMovedUp: HistoryCallback,
  private val onMovedDown: HistoryCallback,
  private val onAccepted: HistoryCallback,
  private val onDismissed: HistoryCallback,
) : SelectableListController<HistoryEntry>() {
  /**
   * Reads the shared history list directly, so entries added elsewhere show up here.
   */
  override val selectableItems: List<HistoryEntry> get() = history
  val selectedEntry: HistoryEntry? get() = history.firstOrNull { it.isSelected }

  override fun onItemSelected(itemToSelect: HistoryEntry) {
    history.forEach { it.isSelected = it === itemToSelect }
  }

  fun moveUp() {
    // The callback receives the entry that is selected after the move.
    onSelectionMovedUp()
    notify(onMovedUp)
  }

  fun moveDown() {
    onSelectionMovedDown()
    notify(onMovedDown)
  }

  fun accept() = close(onAccepted)

  fun dismiss() = close(onDismissed)

  /**
   * Does nothing when no entry is selected.
   */
  private fun notify(callback: HistoryCallback) = selectedEntry?.let { callback(it.query, it.references) }

  private fun close(callback: HistoryCallback) {
    notify(callback)
    // Flags are cleared only after the callback, so the callback still sees the entry that was
    // selected.
    history.forEach { it.isSelected = false }
  }
}
