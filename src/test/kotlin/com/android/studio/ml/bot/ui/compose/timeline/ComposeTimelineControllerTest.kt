/*
 * Checks that switching the active model provider notifies listeners and routes the next chat to
 * the new provider. A licensing issue raised by that provider must reach the controller's
 * modelIssue flow. Switching back to dev mode must clear the issue to None. Each answer is read
 * from the bot model's conversation flow while the query is submitted on the EDT.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.ui.graphics.ImageBitmap
import com.android.studio.ml.*
import com.android.studio.ml.bot.BotModelImpl
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ComposeTimelineControllerTest : ProviderTestBase() {
  @Test
  fun `a provider switch is notified and followed by the chat`() = runBlocking {
    val second = register(SecondModelProvider())
    val devMode = ModelProvider.activeModelProvider()
    val project = TestHost.project()
    val scope = CoroutineScope(Dispatchers.Default)
    val botModel = BotModelImpl(ConversationBuffer(16, emptyList()))
    val controller = ComposeTimelineController(
      project, botModel,
      collector = SmlConversationCollector(userAvatarProvider = { ImageBitmap(1, 1) }),
      queryBoxController = QueryBoxController(QueryBoxState(), project, scope, Dispatchers.EDT),
      contextDrawerController = ContextDrawerController(project, scope),
      scope = scope,
    )
    // Tying the controller to testDisposable disposes it when the test ends.
    Disposer.register(testDisposable, controller)
    val notified = mutableListOf<ModelProvider>()
    // Each notification records the provider that is active at that moment, so the order of
    // switches can be checked.
    service<ActiveModelProvider>().addListener(testDisposable) { notified += ModelProvider.activeModelProvider() }
    // The previous exchange's end of message can still be on its way to the timeline, so the reply starts at the request.
    suspend fun answer(question: String): String {
      // Subscribed undispatched before the query is submitted, so the new Request cannot be
      // missed; takeWhile stops at EndOfMessage without including it.
      val reply = async(start = CoroutineStart.UNDISPATCHED) { botModel.conversationFlow.dropWhile { it !is SmlConversation.Request }.takeWhile { it !is SmlConversation.EndOfMessage }.toList() }
      withContext(Dispatchers.EDT) {
        controller.queryBoxController.setQuery(question)
        controller.submitUserQuery()
      }
      // The reply must arrive within 10 seconds; only its text chunks are joined.
      return withTimeout(10_000) { reply.await() }.filterIsInstance<SmlConversation.TextChunk>().joinToString("") { it.text }
    }

    ModelProvider.setActiveModelProvider(second)
    assertEquals(SECOND_ANSWER, answer("Who answers?").trim())
    val issue = ModelIssue.LicensingIssue("Licence expired.", null, ModelError.Severity.ERROR)
    // Raising an issue on the second provider must surface through the controller while that
    // provider is active.
    second.modelIssueFlow.value = issue
    withTimeout(5_000) { controller.modelIssue.first { it == issue } }

    ModelProvider.setActiveModelProvider(devMode)
    assertTrue("Who answers now?" in answer("Who answers now?"))
    // After switching back to dev mode, the controller's issue returns to None.
    withTimeout(5_000) { controller.modelIssue.first { it == ModelIssue.None } }
    // Two switches give exactly two notifications, in switch order.
    assertEquals(listOf(second, devMode), notified)
  }
}
