/*
 * Drives the compose timeline controller as the tool window would, with the dev-mode model behind
 * it. ask waits for the timeline to show content, then sets and submits the query on the EDT. It
 * then polls until the newest message is a finished bot response and returns the messages oldest
 * first. The three tests cover a normal answer, an unreachable model server, and a drawer file
 * blocked by aiexclude, which yields an error and sends no request.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.ui.graphics.ImageBitmap
import com.android.studio.ml.TestHost
import com.android.studio.ml.bot.BotModelImpl
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerController
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerPersister
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState
import com.android.studio.ml.prompting.toAttachment
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import java.net.ServerSocket
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.plus
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ChatJobTest {
  // Builds the controller as the tool window does, submits [query] and returns the messages once the reply is done.
  private fun ask(project: Project, query: String, attach: String? = null): List<ComposeMessage> = runBlocking {
    // SupervisorJob keeps one failing child from cancelling the whole scope, and EDT dispatching
    // matches what the controller expects for UI work.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.EDT)
    val controller = ComposeTimelineController(
      project, BotModelImpl(ConversationBuffer(16, emptyList())),
      collector = SmlConversationCollector(userAvatarProvider = { ImageBitmap(1, 1) }),
      queryBoxController = QueryBoxController(QueryBoxState(), project, scope, Dispatchers.EDT),
      contextDrawerController = ContextDrawerController(project, scope + Dispatchers.Default),
      scope = scope,
    )
    // The controller is disposed even when the timeout or an assertion fails, so its scope work
    // does not outlive the test.
    try {
      withTimeout(20_000) {
        controller.timelineState.first { it is TimelineState.Content }
        withContext(Dispatchers.EDT) {
          val box = controller.queryBoxController
          // The persister updates the drawer asynchronously, so the loop below waits until the
          // file shows up in userFiles before submitting.
          attach?.let { ContextDrawerPersister.getInstance().addFiles(listOf(Prompt.ContextFile(file(project, it), true).toAttachment(project))) }
          while (attach != null && controller.contextDrawerController.state.userFiles.isEmpty()) delay(20)
          box.setQuery(query)
          controller.submitUserQuery()
          // Submitting must clear the query box at once.
          assertEquals("", box.queryBoxState.textFieldState.text.toString())
        }
        // The timeline history holds messages newest first; it is empty until the history reaches
        // WithMessages.
        fun messages() = ((controller.timelineState.value as TimelineState.Content).history as? TimelineHistoryState.WithMessages)?.messages.orEmpty()
        // Keeps polling while the newest message is missing, is not a BotResponse, or is still in
        // progress; a null inProgress also counts as not done.
        while ((messages().firstOrNull() as? ComposeMessage.BotResponse)?.inProgress?.value != false) delay(20)
        // Reversed to oldest first, so a normal exchange reads as question, then reply.
        messages().reversed()
      }
    } finally {
      Disposer.dispose(controller)
    }
  }

  private fun file(project: Project, path: String) = LocalFileSystem.findFileByNioFile(Path.of(project.basePath!!, path))!!

  /**
   * Flattens a message to plain text: markdown and text chunks give their text, errors give their
   * error code's message, and other chunks give nothing.
   */
  private fun texts(message: ComposeMessage) = message.chunks.joinToString("") {
    when (it) {
      is ComposeChunk.Markdown -> it.rawText
      is ComposeChunk.Text -> it.text
      is ComposeChunk.Error -> it.errorCode.message
      else -> ""
    }
  }

  @Test
  fun `a submitted question is shown with the model's finished reply`() {
    val messages = ask(TestHost.project(), "How do I sort a list?")
    assertEquals(2, messages.size, "$messages")
    val (question, reply) = messages
    assertTrue(question is ComposeMessage.UserQuestion && texts(question) == "How do I sort a list?", "$question")
    assertTrue(reply is ComposeMessage.BotResponse && "You asked: \"How do I sort a list?\"" in texts(reply), texts(reply))
  }

  @Test
  fun `a failing model gives the provider's error message as the reply`() {
    val project = TestHost.project()
    // Binding port 0 picks a free port, and closing the socket right away leaves nothing listening
    // there, so connecting to it fails.
    val port = ServerSocket(0).use { it.localPort }
    // setProperty returns the previous endpoint, which the finally block puts back.
    val endpoint = System.setProperty("studiobot.devmode.endpoint", "http://localhost:$port")
    val reply = try { ask(project, "Hello?").last() } finally { System.setProperty("studiobot.devmode.endpoint", endpoint) }
    assertTrue(reply.chunks.single() is ComposeChunk.Error, "$reply")
    assertTrue(texts(reply).startsWith("The model server at http://localhost:$port can't be reached"), texts(reply))
  }

  @Test
  fun `a drawer-attached file excluded by aiexclude gives the exclusion error and sends nothing`() {
    val project = TestHost.project(".aiexclude" to "secret/\n", "secret/keys.txt" to "KEY=1")
    val requests = TestHost.server.requestCount
    // The timeline must hold a single message: the exclusion error reply.
    val reply = ask(project, "What is in it?", attach = "secret/keys.txt").single()
    assertEquals("One or more files are blocked by aiexclude: [${file(project, "secret/keys.txt")}]", texts(reply))
    // The server's request count is unchanged, so the blocked file stopped the query before
    // anything was sent.
    assertEquals(requests, TestHost.server.requestCount)
  }
}
