package com.android.studio.ml.journeys.view

import com.android.studio.ml.TestHost
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class JourneysFileEditorProviderTest {
  @Test
  fun `each edit goes to the model and the file, and reopening reads them back`() = runBlocking {
    val project = TestHost.project("login.journey" to "name: Login\ndescription: Sign in\n- Open the app\n- Tap sign in\n- Type the password\n")
    val path = Path.of(project.basePath!!, "login.journey")
    val file = LocalFileSystem.getInstance().findFileByNioFile(path)!!
    assertEquals("Journey", FileEditorManager.getInstance(project).openFile(file, true).last().getName())
    val model = readJourney(file)
    val view = JourneysEditorViewImpl(model, JourneyFileUpdater(project, file, model))

    JourneyTitleUpdate(view)("Login flow")
    JourneyDescriptionUpdate(view)("Sign in, then open settings")
    view.listener.addNewActionWithText("Open")
    view.listener.actionValueUpdated(model.actionValueList.value.size, "Open settings") // the footer's update: to the last action
    view.listener.actionValueUpdated(0, "Launch the app")
    RemoveActionCallback(view, 1)()
    view.listener.moveAction(2, 0)

    fun JourneyModel.all() = listOf(name.value, description.value, actionValueList.value)
    val edited = listOf("Login flow", "Sign in, then open settings", listOf("Open settings", "Launch the app", "Type the password"))
    assertEquals(edited, model.all())
    assertEquals("name: Login flow\ndescription: Sign in, then open settings\n- Open settings\n- Launch the app\n- Type the password\n", Files.readString(path))
    assertEquals(edited, readJourney(file).all())
  }
}
