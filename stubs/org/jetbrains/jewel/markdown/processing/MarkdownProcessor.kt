// Stand-in for Jewel: maps commonmark's node tree to MarkdownBlocks.
package org.jetbrains.jewel.markdown.processing

import org.commonmark.node.*
import org.commonmark.parser.Parser
import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.markdown.MarkdownBlock

class MarkdownProcessor(private val commonMarkParser: Parser) {
  fun processMarkdownDocument(rawMarkdown: String): List<MarkdownBlock> = blocks(commonMarkParser.parse(rawMarkdown))

  private val Node.kids get() = generateSequence(firstChild) { it.next }

  private fun blocks(parent: Node): List<MarkdownBlock> = parent.kids.mapNotNull { block(it) }.toList()

  private fun block(n: Node): MarkdownBlock? = when (n) {
    is Paragraph -> MarkdownBlock.Paragraph(inline(n))
    is Heading -> MarkdownBlock.Heading(inline(n))
    is FencedCodeBlock -> MarkdownBlock.CodeBlock.FencedCodeBlock(n.literal.removeSuffix("\n"), mimeTypeOf(n.info))
    is IndentedCodeBlock -> MarkdownBlock.CodeBlock.IndentedCodeBlock(n.literal.removeSuffix("\n"))
    is ListBlock -> MarkdownBlock.ListBlock(n.kids.map { blocks(it) }.toList(), n is OrderedList)
    is BlockQuote -> MarkdownBlock.BlockQuote(blocks(n))
    is ThematicBreak -> MarkdownBlock.ThematicBreak
    is HtmlBlock -> MarkdownBlock.HtmlBlock(n.literal)
    else -> null
  }

  /**
   * Links become "text (destination)" and line breaks become newlines here; Jewel keeps them as
   * inline nodes.
   */
  private fun inline(n: Node): String = n.kids.joinToString("") {
    when (it) {
      is Text -> it.literal
      is Code -> it.literal
      is HtmlInline -> it.literal
      is SoftLineBreak, is HardLineBreak -> "\n"
      is Link -> inline(it).let { t -> if (t == it.destination) t else "$t (${it.destination})" }
      else -> inline(it)
    }
  }

  private fun mimeTypeOf(info: String?): MimeType? {
    val lang = info?.trim()?.substringBefore(' ')?.lowercase()?.ifEmpty { null } ?: return null
    return MimeType(
      when (lang) {
        "kt", "kts", "kotlin" -> "text/kotlin"
        "json" -> "application/json"
        "txt", "text", "plaintext" -> "text/plain"
        else -> "text/$lang"
      }
    )
  }
}
