/*
 * Renders a vertical list of journey action cards, followed by a footer, inside one LazyColumn.
 * The constructor's state holders (card heights, focus requesters, dragged index, pointer
 * position, drag offset, first visible index and offset) are handed unchanged to every card. All
 * cards therefore read and write the same drag and scroll state. Content must run in a composable
 * context.
 */
package com.android.studio.ml.journeys.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class JourneyActionsContent(
    private val modifier: Modifier,
    private val state: LazyListState,
    private val view: JourneysEditorViewImpl,
    private val cardHeights: SnapshotStateList<Int>,
    private val focusRequesterList: List<FocusRequester>,
    private val indexDragged: MutableIntState,
    private val localPosition: MutableState<Offset>,
    private val offsetState: MutableFloatState,
    private val firstVisibleIndex: MutableIntState,
    private val firstVisibleItemOffset: MutableIntState,
) {
    @Composable
    fun Content() {
        LazyColumn(
            modifier = modifier.background(Color.Transparent),
            state = state,
            contentPadding = PaddingValues(8.dp),
            reverseLayout = false,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The actions list is read inside the list content, and each card's index is its
            // position in this list.
            val actions = view.model.actionValueList.value
            itemsIndexed(actions) { index, action ->
                JourneyActionItem(
                    index,
                    action,
                    view,
                    cardHeights,
                    focusRequesterList,
                    indexDragged,
                    localPosition,
                    offsetState,
                    state,
                    firstVisibleIndex,
                    firstVisibleItemOffset,
                )
            }
            // The footer always comes after the last action, so an empty action list still shows
            // the footer.
            item {
                JourneyActionsFooter(view)
            }
        }
    }
}
