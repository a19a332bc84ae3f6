/*
 * Composes the journey editor. Single-line name and description fields forward every text change
 * to the listener, followed by the action list, which JourneyActionsContent builds with the shared
 * state its cards and drag gestures use. The model's mutableStateOf fields drive recomposition.
 * The view itself never writes them; it only reports edits through JourneysEditorListener, whose
 * implementation applies them.
 */
package com.android.studio.ml.journeys.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/** A journey: its name, description and action texts, as state the editor's composition reads. */
class JourneyModel(name: String, description: String, actions: List<String>) {
  val name = mutableStateOf(name)
  val description = mutableStateOf(description)
  /**
   * Replaced as a whole list value, so readers see each new list through .value.
   */
  val actionValueList = mutableStateOf(actions)
}

/** Applies the editor's edits. */
interface JourneysEditorListener {
  fun nameTextUpdated(text: String)
  fun descriptionTextUpdated(text: String)
  fun addNewActionWithText(text: String)
  fun actionValueUpdated(index: Int, text: String)
  fun removeAction(index: Int)
  fun moveAction(fromIndex: Int, toIndex: Int)
}

class JourneysEditorViewImpl(val model: JourneyModel, val listener: JourneysEditorListener) {
  /** The card the footer just added, which takes over the typing; -1 for none. */
  internal var focusIndex = -1

  @Composable
  fun Content() {
    Column(Modifier.fillMaxSize().background(Color(0xFFF7F8FA)).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
      Field("Name", model.name.value, JourneyTitleUpdate(this@JourneysEditorViewImpl))
      Field("Description", model.description.value, JourneyDescriptionUpdate(this@JourneysEditorViewImpl))
      BasicText("Actions")
      val count = model.actionValueList.value.size
      // A plain array rather than state, so storing the last seen count causes no recomposition.
      val shown = remember { intArrayOf(count) }
      // Growth marks the new last card for focus: when the count goes from 3 to 4, focusIndex
      // becomes 3. Shrinking or an equal count leaves focusIndex unchanged.
      if (count > shown[0]) focusIndex = count - 1
      shown[0] = count
      // Survives recompositions; the cards fill it with their measured heights.
      val cardHeights = remember { mutableStateListOf<Int>() }
      // Focus requesters are rebuilt whenever the count changes, one per action. The remembered
      // states that follow are the dragged index (-1 for none), the focused card's position, the
      // drag offset, and the first visible index and its offset recorded when a drag starts.
      JourneyActionsContent(
        Modifier.fillMaxWidth().weight(1f),
        rememberLazyListState(),
        this@JourneysEditorViewImpl,
        cardHeights,
        remember(count) { List(count) { FocusRequester() } },
        remember { mutableIntStateOf(-1) },
        remember { mutableStateOf(Offset.Zero) },
        remember { mutableFloatStateOf(0f) },
        remember { mutableIntStateOf(0) },
        remember { mutableIntStateOf(0) },
      ).Content()
    }
  }

  @Composable
  private fun Field(label: String, value: String, onChange: suspend (String) -> Unit) {
    // Remembered once, so after the first composition the field, not the model value, holds the
    // text.
    val state = remember { TextFieldState(value) }
    // snapshotFlow emits the current text first, so onChange also receives the starting value
    // once, then each distinct change.
    LaunchedEffect(state) { snapshotFlow { state.text.toString() }.collect { onChange(it) } }
    BasicText(label)
    BasicTextField(
      state,
      Modifier.fillMaxWidth().background(Color.White).border(1.dp, Color(0xFFD3D5DB)).padding(6.dp),
      lineLimits = TextFieldLineLimits.SingleLine,
    )
  }

  /** One action card; [isDragged] lifts it, [removable] shows its remove control running [onRemove]. */
  @Composable
  fun ActionCard(
    modifier: Modifier,
    textState: TextFieldState,
    focusRequester: FocusRequester,
    isDragged: Boolean,
    hasFocus: Boolean,
    removable: Boolean,
    onRemove: () -> Unit = {},
  ) {
    val shape = RoundedCornerShape(6.dp)
    // A shadow lifts the dragged card, and the border colour shows focus.
    Row(
      modifier.fillMaxWidth().shadow(if (isDragged) 6.dp else 0.dp, shape).background(Color.White, shape)
        .border(1.dp, if (hasFocus) Color(0xFF3574F0) else Color(0xFFD3D5DB), shape).padding(8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      BasicTextField(
        textState,
        Modifier.weight(1f).focusRequester(focusRequester),
        lineLimits = TextFieldLineLimits.SingleLine,
        decorator = TextFieldDecorator { field ->
          Box {
            // The placeholder is drawn under the field in a Box and only while the text is empty.
            if (textState.text.isEmpty()) BasicText("New action", style = TextStyle(Color.Gray))
            field()
          }
        },
      )
      // The remove control exists only when removable is true.
      if (removable) BasicText("✕", Modifier.clickable(onClick = onRemove).padding(horizontal = 6.dp))
    }
  }

  /**
   * Both bounds are inclusive: with a viewport height of 400, any y from 0 to 400 counts as in
   * view.
   */
  fun isPositionInView(state: LazyListState, y: Float) = y >= 0f && y <= state.layoutInfo.viewportSize.height
}
