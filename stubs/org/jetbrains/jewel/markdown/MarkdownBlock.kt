// Stand-in for Jewel: parsed Markdown blocks; inline markup is kept as plain text.
package org.jetbrains.jewel.markdown

import org.jetbrains.jewel.foundation.code.MimeType

sealed interface MarkdownBlock {
  data class Paragraph(val text: String) : MarkdownBlock
  /**
   * Keeps no level, unlike Jewel's Heading, which carries one.
   */
  data class Heading(val text: String) : MarkdownBlock

  sealed interface CodeBlock : MarkdownBlock {
    val content: String

    data class FencedCodeBlock(override val content: String, val mimeType: MimeType?) : CodeBlock
    data class IndentedCodeBlock(override val content: String) : CodeBlock
  }

  data class ListBlock(val items: List<List<MarkdownBlock>>, val ordered: Boolean) : MarkdownBlock
  data class BlockQuote(val children: List<MarkdownBlock>) : MarkdownBlock
  data object ThematicBreak : MarkdownBlock
  data class HtmlBlock(val content: String) : MarkdownBlock
}
