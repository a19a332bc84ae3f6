/*
 * Checks docstringToCodeBlock on a reply that is streamed in pieces and passed through Markdown
 * chunking and buffering, with the same metadata attached to every piece.
 */
package com.android.studio.ml.aida

import com.android.studio.ml.SmlConversation.*
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.*
import com.android.studio.ml.bot.parse.CodeBlockAction
import com.android.tools.idea.studiobot.Content.TextContent
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DocstringTest {
  private fun reply(vararg pieces: String) = runBlocking {
    // Each piece goes through chunkMarkdown and bufferMarkdown before it becomes a chunk for the
    // query "q".
    docstringToCodeBlock(pieces.asFlow().map { TextContent(it, metadata = mapOf("SML_METADATA" to SmlMetadata(3))) }
      .chunkMarkdown().bufferMarkdown().map { (it as TextContent).toChunk("q") }).toList()
  }

  @Test
  fun `a bare doc comment reply becomes a code block to merge, other text stays text`() {
    val doc = "/**\n * Adds two numbers.\n */"
    // A reply made only of a doc comment, even when split across pieces, becomes one code chunk
    // with no language and the docs-only merge action.
    assertEquals(listOf(CodeChunk(doc, SmlMetadata(3), null, listOf(CodeBlockAction.MERGE_SUGGESTION_DOCS_ONLY))), reply("/**\n * Adds two", " numbers.\n */"))
    // Doc-comment markers inside prose stay text, and the joined text equals the input.
    assertEquals("Use /** and */", reply("Use /** ", "and */").joinToString("") { (it as TextChunk).text })
  }
}
