/*
 * Feeds conversation events into SmlConversationCollector and checks the bot responses it builds.
 * Covers code actions, citations, verified replies, topics, name suggestions and feedback models.
 * collect runs default and parsing work unconfined and parks EDT work in a queue, then drains that
 * queue after all events are in. converse runs a real exchange through BotModelImpl and returns
 * its history, which collect can then replay.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.ui.graphics.ImageBitmap
import com.android.studio.ml.*
import com.android.studio.ml.SmlConversation.*
import com.android.studio.ml.bot.*
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.studio.ml.bot.parse.*
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.messages.*
import com.android.studio.ml.bot.verified.VerifiedResponseHandler
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.Content.TextContent
import com.android.tools.idea.studiobot.MimeType.Companion.KOTLIN
import com.intellij.openapi.fileEditor.*
import com.intellij.openapi.util.TextRange
import kotlinx.coroutines.*
import kotlinx.coroutines.Dispatchers.Unconfined
import kotlinx.coroutines.flow.toList
import kotlin.coroutines.CoroutineContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SmlConversationCollectorTest {
  private val project = TestHost.project("src/Calc.kt" to "package calc\n\nclass Calc {\n  fun add(a: Int, b: Int): Int = a + b\n}\n")
  private val meta = SmlMetadata(7)

  // EDT work waits in a queue until the events are in, as on a busy UI thread; parsing runs in place.
  private fun collect(events: List<SmlConversation>) = runBlocking {
    // Stands in for the UI thread: dispatched blocks wait here until drained below.
    val edt = ArrayDeque<Runnable>()
    val collector = SmlConversationCollector({ ImageBitmap(1, 1) }, shouldStripLinks = { false }, defaultDispatcher = Unconfined,
      edtDispatcher = object : CoroutineDispatcher() { override fun dispatch(context: CoroutineContext, block: Runnable) { edt += block } },
      codeParsingDispatcher = Unconfined)
    val messages = mutableListOf<ComposeMessage>()
    // Subscribes before any event is delivered, so no new message is missed.
    val job = launch(start = CoroutineStart.UNDISPATCHED) { collector.newMessagesFlow.toList(messages) }
    events.forEach { collector.onConversationEvent(it, ProjectProvider.wrap(project)) }
    // Checks the queue on each pass, so blocks queued while draining also run.
    while (edt.isNotEmpty()) edt.removeFirst().run()
    // Lets the collecting coroutine take the last emitted messages before it is cancelled.
    yield()
    job.cancel()
    messages.filterIsInstance<ComposeMessage.BotResponse>()
  }

  private fun converse(query: String, handler: VerifiedResponseHandler? = null) = runBlocking {
    BotModelImpl(ConversationBuffer(16, emptyList())).apply { converseAndPersist(query, project, null, ModelProvider.activeModelProvider(), handler) }.history
  }

  @Test
  fun `a KDoc question's code block merges its doc comment above the open file's function`() {
    // The file is opened in an editor so the documentation action can place its comment in the
    // open file's matching function.
    val file = project.file("src/Calc.kt").also { FileEditorManager.getInstance(project).openFile(it, true) }
    val reply = collect(converse("Add or improve KDoc comment:\n```kotlin\nfun add(a: Int, b: Int): Int = a + b\n```")).single()
    (reply.chunks.filterIsInstance<ComposeChunk.Code>().single().actions.single() as InsertDocumentationAction).also { it.project = project }.run()
    val doc = "/**|* Add.|*|* @param a the a value.|* @param b the b value.|* @return the resulting Int.|*/".replace("|", "\n   ")
    assertEquals("package calc\n\nclass Calc {\n  $doc\n  fun add(a: Int, b: Int): Int = a + b\n}\n",
      FileDocumentManager.getInstance().getDocument(file)!!.text)
  }

  @Test
  fun `the parser gives docs-only code the doc action once`() {
    val docs = "/** Adds. */\nfun add(a: Int): Int"
    // Three replies in turn: docs-only code that already has the doc action, the same code with no
    // actions, and plain code.
    val replies = collect(listOf(docs to listOf(CodeBlockAction.MERGE_SUGGESTION_DOCS_ONLY), docs to emptyList(), "fun one() = 1" to emptyList())
      .flatMap { (code, actions) -> listOf(Request("q"), CodeChunk(code, meta, null, actions), EndOfMessage(meta)) })
    // Both docs-only blocks end with exactly one action, given or added by the parser, and the
    // plain function gets none; all are Kotlin.
    assertEquals(listOf(1 to KOTLIN, 1 to KOTLIN, 0 to KOTLIN), replies.map { (it.chunks.single() as ComposeChunk.Code).let { c -> c.actions.size to c.code.language } })
  }

  @Test
  fun `citations end the reply as web and other chunks with project-relative paths`() {
    val web = Citation.Web("https://a.org", TextRange(0, 4))
    // Two web citations share one URL with different ranges, and the local citation uses an
    // absolute path under the project.
    val citations = listOf(web, web.copy(range = TextRange(5, 9)), Citation.LocalFile(project.basePath + "/src/Calc.kt", TextRange(0, 3)))
    val reply = collect(listOf(Request("q"), TextChunk("Hi", meta, false), CitationsChunk(citations, meta), EndOfMessage(meta))).single()
    val none = TextRange.EMPTY_RANGE
    // After the "Hi" chunk come two citation chunks. The first holds the web citations merged into
    // one with an empty range; the second holds the local file with a project-relative path.
    assertEquals(listOf(listOf(web.copy(range = none)), listOf(Citation.LocalFile("src/Calc.kt", none))),
      reply.chunks.drop(1).map { (it as ComposeChunk.Citations).citations })
    // The message's own citations list keeps the originals unchanged.
    assertEquals(citations, reply.citations.toList())
  }

  @Test
  fun `a handler's reply is the verified part, and none without one`() {
    val handler = object : VerifiedResponseHandler { override suspend fun getReply(query: String) = "Checked: $query" }
    val reply = collect(converse("What is Room?", handler)).single()
    assertEquals(listOf("Checked: What is Room?"), reply.verifiedResponseChunks.map { (it as ComposeChunk.Markdown).rawText })
    // The handler's text appears only among the verified chunks, never in the main reply.
    assertEquals(false, reply.chunks.any { "Checked" in (it as ComposeChunk.Markdown).rawText })
    assertEquals(0, collect(converse("What is Room?")).single().verifiedResponseChunks.size)
  }

  @Test
  fun `the end of message has topics and names, and real metadata gives a feedback model`() {
    // Both chunks carry meta under SML_METADATA, so the end of message built from them keeps it.
    val chunks = listOf("Room: a `UserDao` in a `val` ", "for a ViewModel; `UserDao` and Room")
      .map { TextContent(it, metadata = mapOf("SML_METADATA" to meta)).toChunk("q") }
    val end = createEndOfMessage(chunks)
    // From these chunks come the topics Room and ViewModel and one name suggestion, UserDao, while
    // the backticked val is not suggested.
    assertEquals(EndOfMessage(meta, listOf(Topic("Room"), Topic("ViewModel")), NameSuggestions(listOf("UserDao"))), end)
    // A second reply uses SmlMetadata.NONE for its text and end of message.
    val replies = collect(listOf(Request("q")) + chunks + end + listOf(Request("q"), TextChunk("Local", SmlMetadata.NONE, false), end.copy(SmlMetadata.NONE)))
    // Only the reply with real metadata gets a feedback model; the NONE one has none.
    assertEquals(listOf(meta, null), replies.map { it.feedbackModel.value?.metadata })
  }
}
