/*
 * Tests the GenerateComposePreview action on a project with two composables, a plain file and a
 * copy excluded by .aiexclude. Each test builds its own AnActionEvent holding the file, its PSI
 * and an editor at a caret. update() decides visibility, actionPerformed() ends in a diff
 * proposing a new preview file, and buildCustomTransform() collects the file contexts and the
 * query sent for generation.
 */
package com.android.studio.ml.designer.compose.preview.transform

import com.android.studio.ml.FileContext
import com.android.studio.ml.TestHost
import com.android.studio.ml.file
import com.android.studio.ml.bot.configuration.StudioBotProjectSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettingsImpl.ProjectContextSharing
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.studiobot.MimeType
import com.intellij.diff.DiffManager
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiManager
import com.intellij.psi.SmartPointerManager
import kotlinx.coroutines.runBlocking
import org.jetbrains.kotlin.psi.KtFile
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class GenerateComposePreviewActionTest {
  /**
   * Greeting takes a String and Profile takes a User declared in User.kt, so only Profile needs
   * another file as context.
   */
  private val screen = "@Composable\nfun Greeting(name: String) {}\n\n@Composable\nfun Profile(user: User) {}\n"
  /**
   * Secret.kt holds the same composables as Screen.kt but is listed in .aiexclude, so only the
   * exclusion can hide the action for it.
   */
  private val files = arrayOf("Screen.kt" to screen, "User.kt" to "class User(val name: String = \"\")\n", "Plain.kt" to "fun a() = 1\n",
    "Secret.kt" to screen, ".aiexclude" to "Secret.kt\n")
  /**
   * The action is fetched by id, so the cast also checks that it is registered under
   * GenerateComposePreview.
   */
  private val action = ActionManager.getInstance().getAction("GenerateComposePreview") as GenerateComposePreviewAction

  private fun project(optIn: Boolean = true) = TestHost.project(*files).also {
    if (optIn) it.service<StudioBotProjectSettings>().projectContextSharing = ProjectContextSharing.OptedIn
  }
  private fun event(p: Project, name: String, caret: Int = 0): AnActionEvent {
    val f = p.file(name)
    val data = mapOf(CommonDataKeys.VIRTUAL_FILE to f, CommonDataKeys.PSI_FILE to PsiManager.getInstance(p).findFile(f),
      CommonDataKeys.EDITOR to EditorImpl(p, f).apply { caretModel.moveToOffset(caret) })
    // The data context answers the three keys from the map and gives null for every other key.
    return AnActionEvent({ data[it] }, p)
  }
  private fun visible(p: Project, name: String) = event(p, name).also { action.update(it) }.presentation.isEnabledAndVisible

  @Test
  fun `running the action opens a diff with a preview of the composable at the caret`() {
    val p = project()
    val before = DiffManager.shown.size
    // The caret is on Profile, the second composable, so only its preview is expected.
    action.actionPerformed(event(p, "Screen.kt", screen.indexOf("Profile")))
    // Polls up to 400 times at 50 ms, about 20 s, since the diff may appear after actionPerformed
    // returns.
    repeat(400) { if (DiffManager.shown.size == before) Thread.sleep(50) }
    val diff = DiffManager.shown.last()
    // The diff's title is the path of the proposed ScreenPreview.kt beside the source file.
    assertEquals("${p.basePath}/ScreenPreview.kt", diff.title)
    // User() with no arguments works because User's only parameter has a default.
    assertTrue("fun ProfilePreview() {\n  Profile(user = User())" in diff.content2.text)
    assertFalse("GreetingPreview" in diff.content2.text)
  }

  @Test
  fun `the action shows only with the flag, context sharing, an allowed file and composables`() {
    val p = project()
    assertTrue(visible(p, "Screen.kt"))
    assertFalse(visible(p, "Plain.kt"))
    assertFalse(visible(p, "Secret.kt"))
    assertFalse(visible(project(optIn = false), "Screen.kt"))
    // The override is cleared in finally so a failure here still leaves the flag at its default
    // for other tests.
    StudioFlags.COMPOSE_PREVIEW_GENERATE_PREVIEW.override(false)
    try { assertFalse(visible(p, "Screen.kt")) } finally { StudioFlags.COMPOSE_PREVIEW_GENERATE_PREVIEW.clearOverride() }
  }

  @Test
  fun `the transform has the file with the caret, then the parameter types' files, described in the query with the flag`() = runBlocking {
    val p = project()
    val psi = PsiManager.getInstance(p).findFile(p.file("Screen.kt")) as KtFile
    val flag = StudioFlags.COMPOSE_PREVIEW_GENERATE_EXTRA_PARAMETER_CONTEXT
    suspend fun build() = action.buildCustomTransform(SmartPointerManager.createPointer(psi), 5, psi.functions)
    val t = build()
    // Screen.kt comes first with the caret at 5, then User.kt for Profile's parameter type with no
    // caret; Greeting's String adds no file.
    assertEquals(listOf(FileContext(p.file("Screen.kt"), MimeType.KOTLIN, listOf(FileContext.CaretInfo(5))), FileContext(p.file("User.kt"), MimeType.KOTLIN, emptyList())), t.fileContexts)
    assertTrue(psi.functions.all { it.text in t.query })
    assertTrue("`User`, declared in User.kt" in t.query)
    flag.override(false)
    // With the extra parameter context flag off, the query no longer names User.kt.
    try { assertFalse("User.kt" in build().query) } finally { flag.clearOverride() }
  }
}
