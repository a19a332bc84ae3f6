package com.android.studio.ml.bot.ui.compose.timeline.querybox

/**
 * An abstraction for items that should be selectable in a list of items, with the selection
 * moving up and down.
 */
internal abstract class SelectableListController<T : SelectableListController.Item> {

  abstract val selectableItems: List<T>

  /** Callback invoked when an item from [selectableItems] is selected. */
  abstract fun onItemSelected(itemToSelect: T)

  /** Selection should be moved down. */
  fun onSelectionMovedDown() {
    onSelectionMoved(delta = 1)
  }

  /** Selection should be moved up. */
  fun onSelectionMovedUp() {
    onSelectionMoved(delta = -1)
  }

  /** The item at an index in [selectableItems] should be selected. */
  fun onIndexSelected(indexToSelect: Int) {
    // An index outside the list is ignored, so moving up on an empty list (index -1) does nothing.
    onItemSelected(selectableItems.getOrNull(indexToSelect) ?: return)
  }

  private fun onSelectionMoved(delta: Int) {
    // Null when no item or more than one item is selected; both cases restart from the first or
    // last entry.
    val currentlySelectedItem = selectableItems.singleOrNull(Item::isSelected)
    if (currentlySelectedItem == null) {
      if (delta > 0) {
        // The user started with no suggested item selected, and moved down, so select the first
        // entry.
        onIndexSelected(0)
      } else {
        // The user started with no suggested item selected, and moved up, so select the last entry.
        onIndexSelected(selectableItems.size - 1)
      }
    } else {
      val currentlySelectedIndex = selectableItems.indexOf(currentlySelectedItem)
      // As a special case, if the user moves up from the first entry or down from the last entry,
      // it will cycle to the next entry.
      val indexToSelect = Math.floorMod(currentlySelectedIndex + delta, selectableItems.size)
      onItemSelected(selectableItems.getOrNull(indexToSelect) ?: return)
    }
  }

  internal interface Item {
    val isSelected: Boolean
  }
}
