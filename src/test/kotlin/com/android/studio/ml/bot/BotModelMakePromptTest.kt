/*
 * Checks which files makePrompt puts into the prompt's single context message and whether each is
 * marked as attached by the user. The test project's .aiexclude pattern hides hid.kt and hid2.kt.
 * Editor files, explicit attachments and the drawer's user files are combined with the excluded
 * ones dropped. With project context sharing opted out, any project file that did not come from
 * the user is rejected with an IllegalStateException.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.TestHost
import com.android.studio.ml.file
import com.android.studio.ml.bot.configuration.StudioBotProjectSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettingsImpl.ProjectContextSharing.*
import com.android.studio.ml.bot.context.ChatContextProvider
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class BotModelMakePromptTest {
  private val project = TestHost.project("A.kt" to "", "B.kt" to "", "hid.kt" to "", "hid2.kt" to "", "att.kt" to "", "user.kt" to "", ".aiexclude" to "hid*")
  private val editors = FileEditorManager.getInstance(project)
  /**
   * Wraps one project file as a single TextFile attachment; user sets whether it counts as
   * attached by the user.
   */
  private fun text(name: String, user: Boolean = true) = listOf(Attachment.TextFile(Path.of(project.basePath!!, name), user, name, null))
  /**
   * Providers stay null when none are given, and the drawer always carries user.kt as a user file.
   */
  private fun drawer(vararg providers: ChatContextProvider) = ContextDrawerState().apply {
    geminiProviders = providers.takeIf { it.isNotEmpty() }?.map { ContextDrawerState.ContextProviderWithFiles(it, emptyList(), true) }
    userFiles = text("user.kt")
  }
  /**
   * Uses a one-slot buffer, builds the prompt and reduces its only ContextMessage to (file name,
   * attachedByUser) pairs.
   */
  private fun context(state: ContextDrawerState?, attachments: List<Attachment>): List<Pair<String, Boolean>> =
    BotModelImpl(ConversationBuffer(1, emptyList())).makePrompt(project, state, "Why?", attachments).messages.filterIsInstance<Prompt.ContextMessage>().single().files.map { it.virtualFile.name to it.attachedByUser }

  @Test
  fun `context is drawer or provider files, attached, user files, none excluded`() {
    project.service<StudioBotProjectSettings>().projectContextSharing = OptedIn
    editors.openFile(project.file("A.kt"), true)
    editors.openFile(project.file("hid.kt"), false)
    editors.openFile(project.file("B.kt"), true)
    val attachments = text("att.kt") + text("hid2.kt")
    // A and B are opened focused and hid.kt unfocused. The editor files come as B.kt then A.kt,
    // both not user-attached, with hid.kt excluded. att.kt follows as attached, while hid2.kt is
    // excluded by the same pattern.
    val open = listOf("B.kt" to false, "A.kt" to false, "att.kt" to true)
    assertEquals(open + ("user.kt" to true), context(drawer(*ChatContextProvider.getProviders().toTypedArray()), attachments))
    // Without a drawer state the drawer's user.kt is not added; the rest stays the same.
    assertEquals(open, context(null, attachments))
  }

  @Test
  fun `without consent project files are an error`() {
    project.service<StudioBotProjectSettings>().projectContextSharing = OptedOut
    editors.openFile(project.file("A.kt"), true)
    val leaky = object : ChatContextProvider {
      override val contextDrawerDisplayInfo = null
      override fun getContext(project: Project, excludeFiles: Boolean) = listOf(ChatContextProvider.FileContextPiece(Prompt.ContextFile(project.file("A.kt"))))
    }
    // Opted out, a provider returning A.kt fails with "Files were included", and a non-user
    // attachment of A.kt fails with "User has not enabled".
    assertTrue(assertThrows<IllegalStateException> { context(drawer(leaky), emptyList()) }.message!!.startsWith("Files were included"))
    assertTrue(assertThrows<IllegalStateException> { context(null, text("A.kt", false)) }.message!!.startsWith("User has not enabled"))
    // Files the user attached or put in the drawer are still allowed while opted out.
    assertEquals(listOf("att.kt" to true, "user.kt" to true), context(drawer(), text("att.kt")))
  }
}
