/*
 * Checks that the context drawer for a test project offers its open-files provider only while
 * project context sharing is opted in, and that the provider follows editors as they open and
 * close. It also checks that the drawer shows only attached files that belong to its project and
 * still exist. The controller updates its state on the shared background scope, so every check
 * polls with awaitValue instead of reading the state once.
 */
package com.android.studio.ml.bot.ui.compose.timeline.context

import com.android.studio.ml.TestHost
import com.android.studio.ml.file
import com.android.studio.ml.bot.configuration.StudioBotProjectSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettingsImpl.ProjectContextSharing.*
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import java.nio.file.*
import kotlinx.coroutines.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ContextDrawerControllerTest {
  /**
   * The Default dispatcher with a SupervisorJob runs the controller's work off the test thread,
   * and a failed child coroutine does not cancel the others.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private fun <T> awaitValue(expected: T, actual: () -> T) {
    val end = System.currentTimeMillis() + 5_000
    // Polls every 20 ms for at most 5 s. If the value never matched, the assertion after the loop
    // fails with the last value read.
    while (actual() != expected && System.currentTimeMillis() < end) Thread.sleep(20)
    assertEquals(expected, actual())
  }

  @Test
  fun `drawer lists open files only with consent`() {
    val project = TestHost.project("A.kt" to "", "B.kt" to "")
    val drawer = ContextDrawerController(project, scope)
    val editors = FileEditorManager.getInstance(project)
    editors.openFile(project.file("A.kt"), true)
    editors.openFile(project.file("B.kt"), true)
    // Null while the drawer has no providers; otherwise each provider's display name paired with
    // its files' labels.
    val listed = { drawer.state.geminiProviders?.map { p -> p.provider.contextDrawerDisplayInfo!!.name to p.files.map { it.label } } }
    assertNull(listed())
    val settings = project.service<StudioBotProjectSettings>()
    settings.projectContextSharing = OptedIn
    // B.kt, opened last, is expected ahead of A.kt.
    awaitValue(listOf("Open files" to listOf("/B.kt", "/A.kt")), listed)
    editors.closeFile(project.file("B.kt"))
    awaitValue(listOf("Open files" to listOf("/A.kt")), listed)
    settings.projectContextSharing = OptedOut
    awaitValue(null, listed)
  }

  @Test
  fun `attached files are kept, filtered and dropped`() {
    val project = TestHost.project("a.kt" to "")
    val drawer = ContextDrawerController(project, scope)
    val persister = ContextDrawerPersister.getInstance()
    val a = Attachment.TextFile(Path.of(project.basePath!!, "a.kt"), true, "/a.kt", null)
    // b sits in a second test project, so it is attached but lies outside this drawer's project.
    val b = Attachment.TextFile(Path.of(TestHost.project("b.kt" to "").basePath!!, "b.kt"), true, "/b.kt", null)
    persister.addFiles(listOf(a, b))
    awaitValue(listOf(a)) { drawer.state.userFiles }
    // A newly built ContextDrawerPersisterImpl still sees both files, so the attached list is not
    // limited to the project the drawer shows.
    assertTrue(ContextDrawerPersisterImpl().allUserFiles.value.containsAll(listOf(a, b)))

    Files.delete(a.path)
    // a no longer exists on disk, so removeInvalidFiles drops it; b is taken out by removeFile.
    persister.removeInvalidFiles()
    persister.removeFile(b)
    assertTrue(ContextDrawerPersisterImpl().allUserFiles.value.none { it == a || it == b })
    awaitValue(emptyList()) { drawer.state.userFiles }
  }
}
