/*
 * Renders one editable action card of a journey and keeps its text field in step with the model
 * both ways. Model changes overwrite the field, and typed text reaches the listener only when it
 * differs from the model's value at that index. Each card writes its measured height into the
 * shared cardHeights list, and while focused writes its position into localPosition. The drag
 * gestures use these together with the shared drag index and offset. The card that the editor
 * marked in focusIndex takes focus once, when it first enters composition.
 */
package com.android.studio.ml.journeys.view

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.zIndex
import kotlin.math.roundToInt

/** The card of the action at [index]: edits, drag to reorder, tap to focus, remove. */
@Composable
fun JourneyActionItem(
  index: Int,
  action: String,
  view: JourneysEditorViewImpl,
  cardHeights: SnapshotStateList<Int>,
  focusRequesterList: List<FocusRequester>,
  indexDragged: MutableIntState,
  localPosition: MutableState<Offset>,
  offsetState: MutableFloatState,
  state: LazyListState,
  firstVisibleIndex: MutableIntState,
  firstVisibleItemOffset: MutableIntState,
) {
  val hasFocus = remember { mutableStateOf(false) }
  val top = remember { mutableStateOf(Offset.Zero) }
  // Remembered without a key, so the field outlives changes to action. The effect below overwrites
  // it only when the texts differ.
  val textState = remember { TextFieldState(action) }
  // The model wins after moves and removals; typed text goes to the listener.
  LaunchedEffect(action) { if (textState.text.toString() != action) textState.setTextAndPlaceCursorAtEnd(action) }
  // Texts that already match the model are not sent. When the effect above copies action into the
  // field, the flow sees an equal value and makes no callback.
  LaunchedEffect(textState) {
    snapshotFlow { textState.text.toString() }.collect {
      if (it != view.model.actionValueList.value.getOrNull(index)) view.listener.actionValueUpdated(index, it)
    }
  }
  val focusRequester = focusRequesterList[index]
  // Runs once per card. Resetting focusIndex to -1 first means the request is used up by a single
  // card.
  LaunchedEffect(Unit) { if (view.focusIndex == index) { view.focusIndex = -1; focusRequester.requestFocus() } }
  val dragged = indexDragged.intValue == index
  // onSizeChanged pads cardHeights with zeros before writing: with a size of 1 and index 3, it
  // adds three zeros, then sets entry 3. The offset lambda reads the drag offset at placement, so
  // a drag moves the card without recomposing it. zIndex draws the dragged card above its
  // neighbours.
  view.ActionCard(
    Modifier
      .onSizeChanged { size -> while (cardHeights.size <= index) cardHeights.add(0); cardHeights[index] = size.height }
      .onGloballyPositioned { top.value = it.positionInParent(); if (hasFocus.value) localPosition.value = top.value }
      .offset { IntOffset(0, if (indexDragged.intValue == index) offsetState.floatValue.roundToInt() else 0) }
      .zIndex(if (dragged) 1f else 0f)
      .onFocusChanged { hasFocus.value = it.hasFocus; if (it.hasFocus) localPosition.value = top.value }
      .pointerInput(index) {
        // Keyed by index, so the gesture handler restarts when a card's index changes.
        JourneyCardDragGestures(
          index, state, hasFocus, indexDragged, firstVisibleIndex, firstVisibleItemOffset, cardHeights, view, offsetState, localPosition,
        )(this)
      }
      .pointerInput(focusRequester) { TapToFocusGestures(focusRequester)(this) },
    textState,
    focusRequester,
    dragged,
    hasFocus.value,
    true,
    RemoveActionCallback(view, index),
  )
}

/** The new-action card after the last action. */
@Composable
fun LazyItemScope.JourneyActionsFooter(view: JourneysEditorViewImpl) = JourneyActionItemContent(view)(this)

/**
 * A drag starts only on a focused card. It records the dragged index and the list's scroll
 * position at that moment.
 */
fun dragStartListener(
  index: Int,
  state: LazyListState,
  hasFocus: MutableState<Boolean>,
  indexDragged: MutableIntState,
  firstVisibleIndex: MutableIntState,
  firstVisibleItemOffset: MutableIntState,
): (Offset) -> Unit = {
  if (hasFocus.value) {
    indexDragged.intValue = index
    firstVisibleIndex.intValue = state.firstVisibleItemIndex
    firstVisibleItemOffset.intValue = state.firstVisibleItemScrollOffset
  }
}
