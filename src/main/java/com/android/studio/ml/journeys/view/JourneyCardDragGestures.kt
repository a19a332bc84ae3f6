/*
 * Turns a vertical drag on one card of a lazy list into a request to reorder that card. The
 * drag-start handler built by dragStartListener receives the shared states. onDrag adds vertical
 * movement to offsetState. onDragEnd turns that offset into a target index, corrects it for
 * scrolling since the drag began and passes the move to view.listener.moveAction. Ending and
 * cancelling both reset indexDragged to -1 and the offset and recorded first-visible values to
 * zero, so the caller that reads these states sees the drag finish.
 */
package com.android.studio.ml.journeys.view

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Reorders cards by dragging. Every drag callback but the cancel does nothing unless hasFocus is true.
 */
internal class JourneyCardDragGestures(
    private val index: Int,
    private val state: LazyListState,
    private val hasFocus: MutableState<Boolean>,
    private val indexDragged: MutableIntState,
    private val firstVisibleIndex: MutableIntState,
    private val firstVisibleItemOffset: MutableIntState,
    private val cardHeights: SnapshotStateList<Int>,
    private val view: JourneysEditorViewImpl,
    private val offsetState: MutableFloatState,
    private val localPosition: MutableState<Offset>
) {
    /**
     * Suspends while detectDragGestures keeps handling gestures in the given pointer scope.
     */
    suspend operator fun invoke(scope: PointerInputScope) {
        scope.detectDragGestures(
            onDragStart = dragStartListener(
                index,
                state,
                hasFocus,
                indexDragged,
                firstVisibleIndex,
                firstVisibleItemOffset
            ),
            onDragEnd = {
                if (hasFocus.value) {
                    // Screen y grows downward, so a negative accumulated offset means the card was
                    // dragged up.
                    val isMovingUp = offsetState.floatValue < 0f
                    // Half the dragged card's height is added against the direction of travel, so
                    // the loop compares the dragged card's centre with each neighbour's centre.
                    val movementOffset =
                        if (isMovingUp) {
                            cardHeights[indexDragged.intValue] * 0.5
                        } else {
                            -cardHeights[indexDragged.intValue] * 0.5
                        }
                    // Example moving up: card height 100, neighbour height 80, item spacing 16 (so
                    // spacing is 8). An offset of -100 gives currOffset -50, which is below -8 -
                    // 40 = -48, so that neighbour counts as passed.
                    var currOffset = offsetState.floatValue + movementOffset
                    var indexDelta = 0
                    val spacing = state.layoutInfo.mainAxisItemSpacing / 2
                    // Count how many neighbouring cards the dragged card has passed by more than half their height.
                    while ((isMovingUp &&
                            indexDragged.intValue - indexDelta > 0 &&
                            currOffset <
                            -spacing - cardHeights[indexDragged.intValue - indexDelta - 1] / 2
                    ) ||
                        (
                            !isMovingUp &&
                                indexDragged.intValue + indexDelta <
                                view.model.actionValueList.value.size - 1 &&
                                currOffset >
                                spacing + cardHeights[indexDragged.intValue + indexDelta + 1] / 2
                        )
                    ) {
                        if (isMovingUp) {
                            // Passing a neighbour shifts currOffset back toward zero by its height
                            // plus one full gap, so the next iteration measures against the
                            // following neighbour.
                            currOffset +=
                                (
                                    cardHeights[indexDragged.intValue - indexDelta - 1] +
                                        state.layoutInfo.mainAxisItemSpacing +
                                        (
                                            if (indexDragged.intValue - indexDelta == 1) {
                                                // Passing the card at index 0 also crosses the
                                                // list's leading content padding.
                                                state
                                                    .layoutInfo.beforeContentPadding
                                            } else {
                                                0
                                            }
                                        )
                                    )
                        } else {
                            // This mirrors the upward step for the neighbour below.
                            currOffset -=
                                (
                                    cardHeights[indexDragged.intValue + indexDelta + 1] +
                                        state.layoutInfo.mainAxisItemSpacing +
                                        (
                                            if (indexDragged.intValue + indexDelta ==
                                                view.model.actionValueList.value
                                                    .size - 1
                                            ) {
                                                state.layoutInfo.afterContentPadding
                                            } else {
                                                0
                                            }
                                        )
                                    )
                        }
                        // indexDelta ends as the number of cards passed; the loop never goes
                        // beyond the first or last index.
                        indexDelta++
                    }
                    // Correct the target index for any scrolling of the list that happened during the drag.
                    val newIndex: Int =
                        if (isMovingUp) {
                            // This is 1 when the list has scrolled further into its first visible
                            // item than it was when the drag started.
                            val indexExtra =
                                if (state.firstVisibleItemScrollOffset >
                                    firstVisibleItemOffset.intValue
                                ) {
                                    1
                                } else {
                                    0
                                }
                            // The scroll term counts the items the list moved back toward its
                            // start during the drag. If cards passed plus that scroll exceed the
                            // number of visible items, the target comes from the current viewport
                            // instead of the dragged index.
                            if (indexDelta +
                                firstVisibleIndex.intValue -
                                state.firstVisibleItemIndex +
                                indexExtra >
                                state.layoutInfo.visibleItemsInfo.size
                            ) {
                                state.firstVisibleItemIndex + state.layoutInfo.visibleItemsInfo.size - indexDelta
                            } else {
                                // Example: dragging index 5 up past two cards with no scrolling
                                // gives target 3.
                                indexDragged.intValue - indexDelta
                            }
                        } else {
                            // This is the downward counterpart: 1 when the list is scrolled less
                            // far into its first visible item than at drag start.
                            val indexExtra =
                                if (state.firstVisibleItemScrollOffset <
                                    firstVisibleItemOffset.intValue
                                ) {
                                    1
                                } else {
                                    0
                                }
                            // Here the scroll term counts the items the list moved toward its end
                            // during the drag.
                            if (indexDelta +
                                state.firstVisibleItemIndex -
                                firstVisibleIndex.intValue -
                                indexExtra >
                                state.layoutInfo.visibleItemsInfo.size
                            ) {
                                state.firstVisibleItemIndex + indexDelta - 1
                            } else {
                                // Example: dragging index 2 down past two cards with no scrolling
                                // gives target 4.
                                indexDragged.intValue + indexDelta
                            }
                        }
                    // -1 is the value written on reset and means no card is being dragged. An
                    // unchanged index sends no move.
                    if (indexDragged.intValue != -1 &&
                        newIndex != indexDragged.intValue
                    ) {
                        view.listener.moveAction(indexDragged.intValue, newIndex)
                    }
                    // The reset runs whether or not a move was sent, so the next drag starts from
                    // zero.
                    indexDragged.intValue = -1
                    offsetState.floatValue = 0f
                    firstVisibleIndex.intValue = 0
                    firstVisibleItemOffset.intValue = 0
                }
            },
            // A cancelled drag moves nothing, and resets as an ended one does.
            onDragCancel = {
                indexDragged.intValue = -1
                offsetState.floatValue = 0f
                firstVisibleIndex.intValue = 0
                firstVisibleItemOffset.intValue = 0
            },
            onDrag = { _, dragAmount ->
                if (hasFocus.value) {
                    // The tested position includes half the dragged card's height. The step is
                    // kept only if isPositionInView places that shifted point inside the list.
                    val movementOffset = cardHeights[indexDragged.intValue] * 0.5f
                    if (view.isPositionInView(
                            state,
                            localPosition.value.y +
                                offsetState.floatValue + dragAmount.y + movementOffset
                        )
                    ) {
                        // Only the vertical component is applied; horizontal movement is ignored.
                        offsetState.floatValue = offsetState.floatValue + dragAmount.y
                    }
                }
            }
        )
    }
}
