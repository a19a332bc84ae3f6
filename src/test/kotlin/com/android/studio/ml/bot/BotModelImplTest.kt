/*
 * Checks that a question passed to converseAndPersist reaches the active dev-mode provider as
 * exactly one server request. It also checks that the conversation flow streams the request,
 * several reply chunks and an end of message, in that order. That same sequence must then be what
 * the bot model keeps as its history.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.TestHost
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.studio.ml.devmode.DevModeModelProvider
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BotModelImplTest {
  @Test
  fun `a question reaches the registered model and its reply streams in order`() = runBlocking {
    val project = TestHost.project()
    val provider = ModelProvider.activeModelProvider()
    assertInstanceOf(DevModeModelProvider::class.java, provider)
    val botModel = BotModelImpl(ConversationBuffer(16, emptyList()))
    val requestsBefore = TestHost.server.requestCount

    // UNDISPATCHED runs the collector up to its first suspension right away, so it is subscribed
    // before converseAndPersist emits the request. The takeWhile predicate adds each event before
    // testing it, so seen also ends with the EndOfMessage that stops the flow.
    val events = async(start = CoroutineStart.UNDISPATCHED) {
      val seen = mutableListOf<SmlConversation>()
      botModel.conversationFlow.takeWhile { seen += it; it !is SmlConversation.EndOfMessage }.toList()
      seen
    }
    botModel.converseAndPersist("How do I write a Room DAO?", project, null, provider)
    val seen = events.await()

    assertEquals(requestsBefore + 1, TestHost.server.requestCount)
    assertEquals(SmlConversation.Request("How do I write a Room DAO?"), seen.first())
    assertInstanceOf(SmlConversation.EndOfMessage::class.java, seen.last())
    val reply = seen.drop(1).dropLast(1)
    assertTrue(reply.size > 1, "the reply streams in several chunks: $reply")
    // The joined text chunks must contain the question, because the test expects the dev-mode
    // reply to echo it.
    assertTrue(reply.filterIsInstance<SmlConversation.TextChunk>().joinToString("") { it.text }.contains("How do I write a Room DAO?"))
    assertEquals(seen, botModel.history)
  }
}
