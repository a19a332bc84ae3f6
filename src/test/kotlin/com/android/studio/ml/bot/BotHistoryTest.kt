/*
 * Tests the chat history kept on disk. A persisted ConversationBuffer writes each added
 * SmlConversation entry to a file, and a new buffer on the same file restores the entries, as
 * after a restart. The tests cover restoring and clearing, every conversation variant
 * round-tripping through the BotHistoryEntry proto, closing a reply cut off mid-way, discarding
 * unreadable files with a warning, trimming to the last 16 conversations, and choosing which
 * history file to use.
 */
package com.android.studio.ml.bot

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.text.TextRange
import com.android.studio.ml.ModelError
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlConversation.EndOfMessage
import com.android.studio.ml.SmlConversation.Request
import com.android.studio.ml.SmlConversation.TextChunk
import com.android.studio.ml.SmlConversation.CodeChunk
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.SmlMetadata.Companion.NONE
import com.android.studio.ml.TestHost
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.studio.ml.bot.parse.CodeBlockAction
import com.android.studio.ml.bot.parse.NameSuggestions
import com.android.studio.ml.bot.parse.Topic
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerPersister
import com.android.studio.ml.proto.BotHistoryEntry
import com.android.studio.ml.util.KeyedIcon
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.CitationAction
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.application.PathManager
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import com.intellij.openapi.util.TextRange as Span

class BotHistoryTest {
  /**
   * A typed empty list, used to compare against empty histories.
   */
  private val nothing = emptyList<SmlConversation>()
  /**
   * The end-of-message entry with no metadata that closes each reply.
   */
  private val eom = EndOfMessage(NONE)

  /**
   * Each call uses a fresh folder under the test home, and the file itself is not created yet.
   */
  private fun store(): Path = Files.createTempDirectory(TestHost.home, "history").resolve("history.bin")

  // One run of the program: a buffer whose file is written as entries are added.
  private inline fun <T> persisted(file: Path, block: (ConversationBuffer) -> T): T {
    // The scope is cancelled in finally, which ends any coroutines the buffer started on it before
    // the file is opened again.
    val scope = CoroutineScope(Dispatchers.Unconfined)
    try {
      return block(newPersistedBuffer(historyStore = file, scope = scope))
    } finally {
      scope.cancel()
    }
  }

  /**
   * Reads the file directly through the persister, without going through a buffer.
   */
  private fun read(file: Path) = newConversationPersister(file, BotModel::class.java).readPersistedState()

  @Test
  fun `a restart restores both exchanges, and after clearing it restores none`() = runBlocking {
    val file = store()
    // The first run holds two exchanges.
    val written = persisted(file) { buffer ->
      val model = BotModelImpl(buffer)
      model.converseAndPersist("What is Room?", "A persistence library.")
      model.converseAndPersist("And a DAO?", "A data access object.")
      model.history
    }
    // The first exchange is stored as the request, its text chunk and then the end of message.
    assertEquals(listOf(Request("What is Room?"), TextChunk("A persistence library.", NONE, false), eom), written.take(3))
    assertEquals(Request("And a DAO?"), written[3])
    // A second run on the same file restores exactly the same history.
    assertEquals(written, persisted(file) { BotModelImpl(it).history })

    val attached = Attachment.TextFile(Files.createTempFile(TestHost.home, "Foo", ".kt"), true, "Foo.kt", null)
    // A user file is added to the context drawer, so the test can see that clearing empties the
    // drawer as well.
    ContextDrawerPersister.getInstance().addFiles(listOf(attached))
    val model = persisted(file) { BotModelImpl(it).apply { clearHistory() } }
    // Waits for the clear to be signalled before checking the drawer.
    model.historyCleared.first()
    assertEquals(nothing, ContextDrawerPersister.getInstance().allUserFiles.value)
    // A third run then restores nothing.
    assertEquals(nothing, persisted(file) { BotModelImpl(it).history })
  }

  @Test
  fun `every conversation variant makes the round trip through the proto`() {
    // The metadata is not NONE, so losing it on the round trip would fail the comparison.
    val meta = SmlMetadata(42, "model-x")
    val bytes = byteArrayOf(1, 2, 3)
    // Both images share this painter, whose bytes are checked again after reading.
    val painter = mutableStateOf<LoadablePainter>(LoadablePainter.Loaded(ColorPainter(Color.Red), bytes))
    val inMemory = Attachment.InMemoryImage("img-1", null, MimeType.PNG, painter)
    val onDisk = Attachment.Image("img-2", Path.of("/p/shot.jpg"), MimeType.JPEG, painter)
    val files = listOf(
      Attachment.TextFile(Path.of("/p/Foo.kt"), true, "Foo.kt", KeyedIcon("kotlin", 0xFF7F52FF)),
      Attachment.TextFile(Path.of("/p/a.txt"), false, "a.txt", null),
    )
    // The request carries Markdown, two text files (one with an icon), both image variants and a
    // selection range.
    val request = Request("Explain `Foo`", files + inMemory + onDisk, listOf(TextRange(8, 13)), isMarkdown = true)
    // One entry of each chunk variant, including citations of all three kinds with all three
    // actions, and an end of message with topics and name suggestions.
    val chunks = listOf(
      TextChunk("Use Room.", meta, false, listOf(Topic("Room"))),
      TextChunk("A verified answer.", NONE, true),
      CodeChunk("import a.B\nfun f() = 1", meta, MimeType.KOTLIN, listOf(CodeBlockAction.MERGE_SUGGESTION_DOCS_ONLY)),
      CodeChunk("plain", meta, null, emptyList()),
      SmlConversation.BlockedCodeChunk(meta),
      SmlConversation.ErrorChunk(ModelError("Quota exceeded", ModelError.Severity.WARNING), meta),
      SmlConversation.CitationsChunk(listOf(
        Citation.Web("https://example.com/a", Span(0, 5)),
        Citation.RemoteRepository("https://example.com/repo", "src/A.kt", Span(1, 2), CitationAction.CITE_INDIRECT),
        Citation.LocalFile("/p/Foo.kt", Span(3, 4), CitationAction.BLOCK),
      ), meta),
      EndOfMessage(meta, listOf(Topic("Room")), NameSuggestions(listOf("fooBar", "bazQux"))),
    )
    val file = store()
    // The entries are added directly to the buffer, without going through a model.
    persisted(file) { buffer -> (listOf(request) + chunks).forEach(buffer::addEntry) }

    val restored = read(file)
    // Every chunk after the request comes back equal.
    assertEquals(chunks, restored.drop(1))
    val back = restored.first() as Request
    // The text attachments are compared on their own, because restored images hold newly decoded
    // painters.
    assertEquals(request.copy(attachments = files), back.copy(attachments = back.attachments.take(2)))
    // Images keep their variant and bytes; painters are decoded anew.
    assertEquals(listOf(inMemory, onDisk), listOf(
      (back.attachments[2] as Attachment.InMemoryImage).copy(painter = painter),
      (back.attachments[3] as Attachment.Image).copy(painter = painter),
    ))
    // The on-disk image's bytes are restored as well.
    assertArrayEquals(bytes, ((back.attachments[3] as Attachment.Image).painter.value as LoadablePainter.Loaded).imageBytes)
  }

  @Test
  fun `a history cut off mid-reply is closed, and a corrupt file gives an empty history and a warning`() {
    val file = store()
    // A reply with no end of message, as if the program stopped mid-reply.
    val partial = listOf(Request("Q"), TextChunk("Half a rep", NONE, false))
    persisted(file) { buffer -> partial.forEach(buffer::addEntry) }
    // Reading adds the missing end of message, with no metadata.
    assertEquals(partial + eom, read(file))

    val whole = Files.readAllBytes(file)
    // A CODE entry naming an action that no CodeBlockAction has: the proto parses, but the entry
    // cannot be converted.
    val unknownAction = BotHistoryEntry.newBuilder().setKind(BotHistoryEntry.EntryKind.CODE).addActions("NO_SUCH_ACTION").build()
    val log = PathManager.getSystemDir().resolve("log/idea.log")
    // Counts the logger's WARN tag by splitting the log, so a log with two warnings splits into 3
    // parts. With no log file yet it gives 1, the same as a log with no warnings.
    fun warnings() = if (Files.exists(log)) Files.readString(log).split("WARN [${BotModel::class.java.name}]").size else 1
    for (bytes in listOf(
      whole.copyOf(whole.size - 3), // cut inside the last record
      ByteArrayOutputStream().also { unknownAction.writeDelimitedTo(it) }.toByteArray(), // reads, but does not convert
    )) {
      Files.write(file, bytes)
      val before = warnings()
      assertEquals(nothing, read(file))
      // Each bad file reads as an empty history and adds exactly one warning.
      assertEquals(before + 1, warnings())
    }
  }

  @Test
  fun `only the last 16 conversations stay, in memory and in the file`() {
    val file = store()
    // 17 conversations of three entries each make 51 entries, and the oldest conversation gets
    // dropped.
    val kept = persisted(file) { buffer ->
      repeat(17) { buffer.addEntry(Request("Q$it")); buffer.addEntry(TextChunk("A$it", NONE, false)); buffer.addEntry(eom) }
      buffer.state.value
    }
    // Q0 is gone, and Q1 to Q16 stay, giving 16 × 3 = 48 entries.
    assertEquals((1..16).map { "Q$it" }, kept.filterIsInstance<Request>().map { it.text })
    assertEquals(48, kept.size)
    // The file holds the same trimmed history as memory.
    assertEquals(kept, read(file))
  }

  @Test
  fun `the older history file is used while it is readable`() {
    val older = Files.createDirectories(PathManager.getSystemDir().resolve("caches")).resolve("studio-bot-history.bin")
    // An empty file at the older path is enough for that path to be chosen.
    Files.write(older, byteArrayOf())
    assertEquals(older, historyStorePath())
    Files.delete(older)
    // Once the older file is gone, the newer file name is used.
    assertEquals("gemini-chat-history.bin", historyStorePath().fileName.toString())
  }
}
