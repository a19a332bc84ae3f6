/*
 * Checks that an inline file reference typed in the query box reaches both the prompt and the
 * saved query history. Typing "@Mai" brings up a single completion for src/Main.kt, and accepting
 * it adds a reference. Submitting turns that reference into a TextFile attachment with matching
 * inline ranges on the Request. The box is then cleared, and the query text with its references is
 * stored as the latest history entry.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.ui.graphics.ImageBitmap
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.TestHost
import com.android.studio.ml.file
import com.android.studio.ml.bot.BotModelImpl
import com.android.studio.ml.bot.configuration.QueryHistorySettings
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxDriver
import com.intellij.openapi.components.service
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class QuerySubmitTest {
  @Test
  fun `a sent query carries its referenced files into the prompt and into the stored history`() {
    val box = QueryBoxDriver(TestHost.project("src/Main.kt" to "fun main() {}\n"))
    val botModel = BotModelImpl(ConversationBuffer(16, emptyList()))
    val timeline = ComposeTimelineController(
      box.project, botModel,
      collector = SmlConversationCollector({ ImageBitmap(1, 1) }),
      queryBoxController = box.controller,
      contextDrawerController = ContextDrawerController(box.project, box.scope),
      scope = box.scope,
    )
    box.type("explain @Mai")
    // Waits until the completion list has exactly one item, src/Main.kt, before accepting it.
    box.settle { box.items.size == 1 }
    box.accept()
    val references = box.references

    timeline.submitUserQuery()
    // The exchange is done once the history ends with an EndOfMessage.
    box.settle { botModel.history.lastOrNull() is SmlConversation.EndOfMessage }
    val request = botModel.history.first() as SmlConversation.Request
    // The referenced file must become the request's only attachment, as a TextFile with the file's
    // NIO path.
    assertEquals(listOf(box.project.file("src/Main.kt").toNioPath()), request.attachments.map { (it as Attachment.TextFile).path })
    assertEquals(references.map { it.range }, request.inlineReferenceRanges)
    val reply = botModel.history.filterIsInstance<SmlConversation.TextChunk>().joinToString { it.text }
    // The dev-mode reply lists the context files it received, so Main.kt appearing there shows the
    // attachment reached the model.
    assertTrue("Context files I received: `Main.kt`" in reply)

    // After submit, both the text and the references of the box are empty.
    assertEquals("" to emptyList<Any>(), box.text to box.references)
    val stored = service<QueryHistorySettings>().queryHistory.last()
    assertEquals(request.text to references, stored.query to stored.references)
    timeline.dispose()
  }
}
