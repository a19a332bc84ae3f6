/*
 * Renders four journey cards in a LazyColumn inside an ImageComposeScene and sends synthetic
 * press, move and release events. Each card has its own JourneyCardDragGestures, and all of them
 * share the dragged index, the drag top and the card heights. The listener records every
 * moveAction call, so each drag returns the reorder it caused.
 */
package com.android.studio.ml.journeys.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class JourneyCardDragGesturesTest {
  private val heights = listOf(40, 200, 40, 40)
  /**
   * Worked from the heights and spacing: 0, then 0 + 40 + 20 = 60, 60 + 200 + 20 = 280, and 280 +
   * 40 + 20 = 340.
   */
  private val tops = listOf(0, 60, 280, 340) // 20 px between cards
  private val moves = mutableListOf<Pair<Int, Int>>()
  private val view = JourneysEditorViewImpl(JourneyModel("", "", listOf("a", "b", "c", "d")), object : JourneysEditorListener {
    override fun nameTextUpdated(text: String) = Unit
    override fun descriptionTextUpdated(text: String) = Unit
    override fun addNewActionWithText(text: String) = Unit
    override fun actionValueUpdated(index: Int, text: String) = Unit
    override fun removeAction(index: Int) = Unit
    override fun moveAction(fromIndex: Int, toIndex: Int) { moves += fromIndex to toIndex }
  })
  private val state = LazyListState()
  /**
   * -1 while no card is dragged; checked again after the drags.
   */
  private val dragged = mutableIntStateOf(-1)
  /**
   * Set before each drag to the dragged card's top.
   */
  private val top = mutableStateOf(Offset.Zero)
  private val cardHeights = mutableStateListOf(*heights.toTypedArray())
  /**
   * Density 1 makes dp equal px, so the px values in heights and tops match the layout.
   */
  private val scene = ImageComposeScene(300, 600, Density(1f)) {
    LazyColumn(Modifier.fillMaxSize(), state, verticalArrangement = Arrangement.spacedBy(20.dp)) {
      itemsIndexed(view.model.actionValueList.value) { i, _ ->
        val gestures = remember {
          // remember keeps one gestures object per card across recompositions.
          JourneyCardDragGestures(i, state, mutableStateOf(true), dragged, mutableIntStateOf(0), mutableIntStateOf(0), cardHeights, view, mutableFloatStateOf(0f), top)
        }
        Box(Modifier.fillMaxWidth().height(heights[i].dp).pointerInput(i) { gestures(this) })
      }
    }
  }
  private var time = 0L

  /** Drags card [index] by [dy] px less the touch slop; returns the moves sent. */
  private fun drag(index: Int, dy: Int): List<Pair<Int, Int>> {
    moves.clear()
    top.value = Offset(0f, tops[index].toFloat())
    // The press lands at the card's vertical middle.
    val y = tops[index] + heights[index] / 2f
    fun send(type: PointerEventType, at: Float, pressed: Boolean = true) {
      // Each event gets a timestamp one ms after the last and a frame rendered at that time in
      // nanoseconds, so the gesture sees every step in order.
      scene.sendPointerEvent(type, Offset(100f, at), timeMillis = ++time, buttons = PointerButtons(isPrimaryPressed = pressed), button = PointerButton.Primary)
      scene.render(time * 1_000_000)
    }
    send(PointerEventType.Press, y)
    // Ten equal steps from the press point to y + dy.
    for (step in 1..10) send(PointerEventType.Move, y + dy * step / 10f)
    send(PointerEventType.Release, y + dy, false)
    return moves.toList()
  }

  @Test
  fun `a dropped card passes the neighbours whose middle it passed, by their own heights`() {
    scene.render(0)
    // Card b spans 60 to 260, so its middle is 160. Card 0 moved down 90 stays short of that
    // middle, while 200 passes it and lands at index 1. Card 3 moved up 300 passes the middles of
    // c (300) and b (160) but not a's (20), so it also lands at index 1.
    assertEquals(listOf<Pair<Int, Int>>(), drag(0, 90), "a small card over a fifth of a tall one stays")
    assertEquals(listOf(0 to 1), drag(0, 200))
    assertEquals(listOf(3 to 1), drag(3, -300))
    // Releasing ends the drag and clears the shared dragged index.
    assertEquals(-1, dragged.intValue)
    scene.close()
  }
}
