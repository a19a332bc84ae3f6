/*
 * Drives QueryBoxController the way the tool window would. QueryBoxDriver types into the field one
 * character at a time, then flushes Compose snapshot changes and runs the controller's coroutines
 * on a test dispatcher before the test reads completion items, inline references or the text. The
 * tests cover @-completion of project files, the folder suffixes that tell same-named files apart,
 * dismissing the popup, caret moves and deletions around a reference, and recalling stored
 * queries. Metrics are checked by counting QueryBoxEvent entries in the IDE log before and after
 * each step.
 */
package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.android.studio.ml.TestHost
import com.android.studio.ml.file
import com.android.studio.ml.bot.configuration.QueryHistoryEntry
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState.InlineReference
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/**
 * Each inline reference's text is wrapped in a non-breaking space on both sides, as every expected
 * text below shows.
 */
private const val NBSP = '\u00A0'

// Metrics events as the log reporter wrote them.
private fun events(type: String) =
  runCatching { Files.readString(PathManager.getSystemDir().resolve("log/idea.log")) }.getOrDefault("").split("QueryBoxEvent(type=$type").size

// The query box as the tool window drives it, on a test dispatcher.
internal class QueryBoxDriver(val project: Project, state: QueryBoxState = QueryBoxState()) {
  /**
   * A StandardTestDispatcher runs nothing until its scheduler is advanced, so the controller's
   * coroutines only run inside settle.
   */
  private val dispatcher = StandardTestDispatcher()
  val scope = CoroutineScope(SupervisorJob() + dispatcher)
  val controller = QueryBoxController(state, project, scope, dispatcher)
  val field = state.textFieldState
  val text get() = "${field.text}"
  val items get() = controller.completionPopupController.selectableItems
  val references get() = controller.queryBoxState.inlineReferences.toList()

  // Delivers the field's changes; file lookups run off this dispatcher, so waits for [until].
  fun settle(until: () -> Boolean = { true }) {
    var waits = 0
    // Each pass sends pending snapshot apply notifications so observers see the field's edits,
    // runs every queued coroutine, then checks until; the loop repeats while until is false.
    while (Snapshot.sendApplyNotifications().let { dispatcher.scheduler.advanceUntilIdle(); !until() }) {
      // At most 1000 waits of 10 ms, about 10 s, before the test fails.
      assertTrue(waits++ < 1000)
      Thread.sleep(10)
    }
  }

  /**
   * Inserts each character at the caret, replacing any selection, puts the caret after it and
   * settles, so the controller sees one edit per keystroke.
   */
  fun type(s: String) = s.forEach { c ->
    field.edit { val at = selection.start; replace(at, selection.end, "$c"); selection = TextRange(at + 1) }
    settle()
  }

  fun accept() {
    // onCompletionAccepted takes a text layout, so the current text is measured at density 1 with
    // left-to-right layout.
    controller.onCompletionAccepted(TextMeasurer(createFontFamilyResolver(), Density(1f), LayoutDirection.Ltr).measure(text))
    settle()
  }
}

class QueryBoxControllerTest {
  /**
   * Two files named Util.kt in different folders make that short name ambiguous.
   */
  private val box = QueryBoxDriver(TestHost.project("src/Main.kt" to "fun main() {}", "a/Util.kt" to "", "b/Util.kt" to ""))
  private val ref = "$NBSP@Main.kt$NBSP"
  private val main get() = InlineReference(TextRange(4, 14), ref, FileReference(box.project.file("src/Main.kt")))

  @Test
  fun `at and a prefix offer matching files, accepted ones become references with unique suffixes`() {
    val counts = { listOf("COMPLETION_STARTED", "REFERENCE_ADDED").map(::events) }
    val before = counts()
    box.type("see @Uti")
    // @Uti matches both Util.kt files, and the file lookups finish off the test dispatcher, so
    // settle waits until both are listed.
    box.settle { box.items.size == 2 }
    val first = box.controller.completionPopupController.selectedCompletion!!.reference as FileReference
    box.accept()
    // With no clash yet, the first reference shows only the file name.
    assertEquals("see $NBSP@Util.kt$NBSP", box.text)

    box.type("and @U")
    box.settle { box.items.size == 1 }
    val second = box.items.single().reference as FileReference
    box.accept()
    // Once a second Util.kt is referenced, both references carry their parent folder's name.
    val a = "$NBSP@${first.file.parent!!.name}/Util.kt$NBSP"
    assertEquals("see ${a}and $NBSP@${second.file.parent!!.name}/Util.kt$NBSP", box.text)
    // The second reference starts after "see " (4), the first reference and "and " (4), hence
    // a.length + 8.
    assertEquals(listOf(4 to first, a.length + 8 to second), box.references.map { it.range.start to it.referencedItem })
    // Two completions started and two references added, one of each per accepted file.
    assertEquals(before.map { it + 2 }, counts())
  }

  @Test
  fun `same-named files get unique suffixes beside a same-named reference that is not a file`() {
    // A reference in the FILES category whose short name clashes with the files but which is not a
    // file.
    val note = object : QueryReference {
      override val shortName = "Util.kt"
      override val category = QueryReference.Category.FILES
    }
    val noteText = "$NBSP@Util.kt$NBSP"
    box.controller.run { setQuery("$noteText "); setInlineReferences(listOf(InlineReference(TextRange(0, 9), noteText, note))) }
    box.controller.setSelection(TextRange(10))
    // After the first file is accepted only the other one is offered, so the second pass waits for
    // a single item.
    for (prefix in listOf("@Uti", " @U")) {
      box.type(prefix)
      box.settle { box.items.size == 1 || prefix == "@Uti" && box.items.size == 2 }
      box.accept()
    }
    // The non-file reference keeps its plain name while both files take folder prefixes. The texts
    // are sorted because only which texts appear is checked, not their order.
    assertEquals(listOf(noteText, "$NBSP@a/Util.kt$NBSP", "$NBSP@b/Util.kt$NBSP"), box.references.map { it.text }.sorted())
  }

  @Test
  fun `Escape or a character outside file names dismisses the completion`() {
    val dismissed = events("COMPLETION_DISMISSED")
    box.type("@U")
    box.settle { box.items.isNotEmpty() }
    // cancelled = true is the Escape path and counts as one dismissal.
    box.controller.resetCompletionState(cancelled = true)
    assertTrue(box.items.isEmpty())

    box.type(" @Ma")
    box.settle { box.items.size == 1 }
    // ! cannot occur in a file name, so it closes the popup at once, giving the second dismissal.
    box.type("!")
    assertTrue(box.items.isEmpty())
    assertEquals(dismissed + 2, events("COMPLETION_DISMISSED"))
  }

  @Test
  fun `the caret moves out of a reference and deleting into one removes it whole`() {
    val deleted = events("REFERENCE_DELETED")
    val end = 14
    // With reset, restores "see $ref now" with the Main.kt reference before placing the caret.
    fun set(caret: TextRange, reset: Boolean = false) {
      if (reset) box.controller.run { setQuery("see $ref now"); setInlineReferences(listOf(main)) }
      box.controller.setSelection(caret)
      box.settle()
    }
    set(TextRange(3), reset = true)
    // The carets follow each other from 3: 6 lands on the reference end 14, 8 then lands on its
    // start 4, and the selection 2..6 is widened to 2..14. Reordering the list changes what is
    // tested.
    for ((caret, expected) in listOf(TextRange(6) to TextRange(end), TextRange(8) to TextRange(4), TextRange(2, 6) to TextRange(2, end))) {
      set(caret)
      assertEquals(expected, box.field.selection)
    }
    // Backspace after the reference, then Delete before it.
    for ((caret, at) in listOf(end to end - 1, 4 to 4)) {
      set(TextRange(caret), reset = true)
      // Removing the character at 13 (the closing non-breaking space) or at 4 (the opening one)
      // takes out the whole 10-character reference, leaving "see  now" with the caret at 4.
      box.field.edit { replace(at, at + 1, ""); selection = TextRange(at) }
      box.settle()
      assertEquals(listOf("see  now", TextRange(4), emptyList<Any>()), listOf(box.text, box.field.selection, box.references))
    }
    // One deletion event for each of the two removals.
    assertEquals(deleted + 2, events("REFERENCE_DELETED"))
  }

  @Test
  fun `up and down recall the stored queries newest last, with their references`() {
    // The timestamps are 20, 10 and 30. Moving up yields "new" first, then the older "see $ref",
    // so the newest entry, whose query is null, is never recalled in this trace.
    val stored = listOf(QueryHistoryEntry("new", emptyList(), 20), QueryHistoryEntry("see $ref", listOf(main), 10), QueryHistoryEntry(null, emptyList(), 30))
    // A second driver on the same project, seeded with the stored history.
    val recall = QueryBoxDriver(box.project, QueryBoxState(stored))
    val history = recall.controller.historyPopupController
    val seen = listOf(history::moveUp, history::moveUp, history::moveDown).map { it(); recall.text to recall.references }
    assertEquals(listOf("new" to emptyList(), "see $ref" to listOf(main), "new" to emptyList()), seen)
  }
}
