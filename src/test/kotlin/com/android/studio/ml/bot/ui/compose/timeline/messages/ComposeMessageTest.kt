/*
 * Checks that a bot response gives a code chunk only the citations whose ranges overlap the code's
 * position in the whole reply, a position worked out from the chunks before it.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.runtime.mutableStateListOf
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata.Companion.NONE
import com.android.tools.idea.studiobot.Citation
import com.intellij.openapi.util.TextRange
import org.jetbrains.jewel.markdown.MarkdownBlock.CodeBlock.FencedCodeBlock
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ComposeMessageTest {
  @Test
  fun `a code block gets the citations overlapping its text in the reply`() {
    // "Intro.\n\n```\n" puts the code at 12 until 23.
    val code = SmlConversation.CodeChunk("fun a() = 1", NONE, null, emptyList())
    // (0, 8) lies in the intro and (23, 27) starts exactly where the code ends, so only (20, 30)
    // overlaps; a range that merely touches the end does not count.
    val citations = listOf(TextRange(0, 8), TextRange(20, 30), TextRange(23, 27)).map { Citation.LocalFile("A.kt", it) }
    val chunks = listOf(ComposeChunk.Markdown("Intro.\n\n", emptyList(), 1, NONE), ComposeChunk.Code(code, FencedCodeBlock(code.text, null), emptyList(), 1, NONE))
    val message = ComposeMessage.BotResponse(1, chunks, citations = mutableStateListOf(*citations.toTypedArray()))
    assertEquals(listOf(citations[1]), message.getCitationsForCode("fun a() = 1"))
  }
}
