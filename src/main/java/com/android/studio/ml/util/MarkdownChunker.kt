/*
 * Splits Markdown line by line, keeping each newline, and tracks the backtick run of an open
 * fence. Each fenced block becomes a chunk running from its opening line through its closing line,
 * and the text between blocks forms chunks of its own.
 */
package com.android.studio.ml.util

/** Splits Markdown so each fenced code block is a chunk of its own starting with ```. */
class MarkdownChunker {
  fun chunk(text: String): List<String> {
    val chunks = mutableListOf<String>()
    val current = StringBuilder()
    var fence: String? = null
    fun flush() {
      if (current.isNotEmpty()) chunks += current.toString()
      current.clear()
    }
    val lines = text.split('\n')
    lines.forEachIndexed { i, raw ->
      val line = if (i < lines.lastIndex) raw + "\n" else raw
      val trimmed = line.trim()
      when {
        fence == null && trimmed.startsWith("```") -> {
          flush()
          fence = trimmed.takeWhile { it == '`' }
          current.append(line.trimStart())
        }
        // A closing line must start with the opening run and contain only backticks. A block
        // opened with four backticks therefore keeps lines of three inside it.
        fence != null && trimmed.startsWith(fence) && trimmed.trim('`').isEmpty() -> {
          current.append(line)
          flush()
          fence = null
        }
        else -> current.append(line)
      }
    }
    // A block that is never closed is still emitted as the last chunk.
    flush()
    return chunks
  }
}
