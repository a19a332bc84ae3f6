/*
 * Opens a .journey file in a test project, checks the editor the provider supplies, and edits the
 * journey through the view's title, description, footer, update, remove and move callbacks. After
 * the edits, the model, the file on disk and a fresh readJourney of the file must agree, showing
 * that each edit reaches both model and file through JourneyFileUpdater. The file keeps its name:
 * and description: lines followed by one "- " line per action.
 */
package com.android.studio.ml.journeys.view

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import com.android.studio.ml.TestHost
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.awt.Canvas
import java.awt.event.KeyEvent.KEY_TYPED
import java.awt.event.KeyEvent.VK_UNDEFINED
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import java.awt.event.KeyEvent as AwtKeyEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

// Taps the editor's "New action" card and types [text] into it, key by key.
@OptIn(InternalComposeUiApi::class)
private fun typeInFooter(view: JourneysEditorViewImpl, text: String) {
  // The footer alone, in a LazyColumn, on a 300 by 100 scene.
  val scene = ImageComposeScene(300, 100, Density(1f)) { LazyColumn { item { JourneyActionsFooter(view) } } }
  var time = 0L
  // Each frame is one ms after the last, given in nanoseconds.
  fun render() = scene.render(++time * 1_000_000)
  render()
  for (type in listOf(PointerEventType.Press, PointerEventType.Release)) {
    // Press then release at (50, 15) taps the footer card so it receives the typed keys.
    scene.sendPointerEvent(type, Offset(50f, 15f), timeMillis = time, buttons = PointerButtons(isPrimaryPressed = type == PointerEventType.Press), button = PointerButton.Primary)
    render()
  }
  for (c in text) {
    // Each character goes in as an AWT KEY_TYPED event with an undefined key code, carrying the
    // character itself.
    scene.sendKeyEvent(KeyEvent(Key.Unknown, KeyEventType.Unknown, c.code, nativeEvent = AwtKeyEvent(Canvas(), KEY_TYPED, time, 0, VK_UNDEFINED, c)))
    render()
  }
  scene.close()
}

class JourneysFileEditorProviderTest {
  @Test
  fun `each edit goes to the model and the file, and reopening reads them back`() = runBlocking {
    val project = TestHost.project("login.journey" to "name: Login\ndescription: Sign in\n- Open the app\n- Tap sign in\n- Type the password\n")
    val path = Path.of(project.basePath!!, "login.journey")
    val file = LocalFileSystem.getInstance().findFileByNioFile(path)!!
    // The last editor opened for the file is the journey editor.
    assertEquals("Journey", FileEditorManager.getInstance(project).openFile(file, true).last().getName())
    val model = readJourney(file)
    val view = JourneysEditorViewImpl(model, JourneyFileUpdater(project, file, model))

    JourneyTitleUpdate(view)("Login flow")
    JourneyDescriptionUpdate(view)("Sign in, then open settings")
    typeInFooter(view, "Open settings") // the first letter adds the action, the rest update it
    view.listener.actionValueUpdated(0, "Launch the app")
    RemoveActionCallback(view, 1)()
    // Traced: the footer appends Open settings, index 0 becomes Launch the app, and removing index
    // 1 drops Tap sign in. Moving 2 to 0 then gives Open settings, Launch the app, Type the
    // password.
    view.listener.moveAction(2, 0)

    fun JourneyModel.all() = listOf(name.value, description.value, actionValueList.value)
    val edited = listOf("Login flow", "Sign in, then open settings", listOf("Open settings", "Launch the app", "Type the password"))
    assertEquals(edited, model.all())
    assertEquals("name: Login flow\ndescription: Sign in, then open settings\n- Open settings\n- Launch the app\n- Type the password\n", Files.readString(path))
    assertEquals(edited, readJourney(file).all())
  }
}
