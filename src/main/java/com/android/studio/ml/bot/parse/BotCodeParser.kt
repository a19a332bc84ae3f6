/*
 * Turns one finished chunk of reply text into a CodeChunk. A leading ``` fence is unwrapped with
 * ContentUtils.getCodeBlockData. The language comes from the caller, then the fence, then a text
 * guess. A docs-only test decides whether the chunk gets the MERGE_SUGGESTION_DOCS_ONLY action.
 * Both the guess and the docs test are line and regex heuristics built on the patterns in the
 * companion object.
 */
package com.android.studio.ml.bot.parse

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.util.ContentUtils
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.project.Project

/** Re-parses a finished code chunk to find its language and actions. */
interface BotCodeParser {
  suspend fun parseCode(text: String, language: MimeType?, project: Project, metadata: SmlMetadata): SmlConversation.CodeChunk
}

class BotCodeParserImpl : BotCodeParser {
  override suspend fun parseCode(
    text: String,
    language: MimeType?,
    project: Project,
    metadata: SmlMetadata,
  ): SmlConversation.CodeChunk {
    // Text counts as fenced only when its first non-blank characters are ```; otherwise the whole
    // text is the code.
    val block = if (text.trimStart().startsWith("```")) ContentUtils.getCodeBlockData(text) else null
    val code = block?.code ?: text
    // The caller's language wins over the fence tag, and the fence tag wins over the guess. For
    // example, unfenced "val x = 1" with a null language becomes KOTLIN.
    return SmlConversation.CodeChunk(
      text = code,
      metadata = metadata,
      language = language ?: block?.language ?: guessLanguage(code),
      actions = if (isDocsOnly(code)) listOf(CodeBlockAction.MERGE_SUGGESTION_DOCS_ONLY) else emptyList(),
    )
  }

  /**
   * The first matching branch wins, so text that starts with "{" is JSON even if it also contains
   * "fun x". KOTLIN is tried before JAVA, and anything else gives null.
   */
  private fun guessLanguage(code: String): MimeType? {
    val start = code.trimStart()
    return when {
      start.startsWith("<") -> MimeType.XML
      start.startsWith("{") || start.startsWith("[") -> MimeType.JSON
      KOTLIN.containsMatchIn(code) -> MimeType.KOTLIN
      JAVA.containsMatchIn(code) -> MimeType.JAVA
      else -> null
    }
  }

  /** True when the code holds doc comments and otherwise only declaration signatures. */
  private fun isDocsOnly(code: String): Boolean {
    var inDoc = false
    var hasDocs = false
    for (line in code.lines().map { it.trim() }) {
      when {
        inDoc -> inDoc = !line.contains("*/")
        line.startsWith("/**") -> { hasDocs = true; inDoc = !line.contains("*/") }
        // Blank lines, line comments, annotations and lines made only of braces, dots and
        // semicolons are neutral.
        line.isEmpty() || line.startsWith("//") || line.startsWith("@") || line.trim('{', '}', '.', ';', ' ').isEmpty() -> {}
        // For example, "fun f(x: Int): Int {" passes, while "val y = 2" fails because a val line
        // with "=" matches no alternative.
        !SIGNATURE.containsMatchIn(line) || line.startsWith("return ") -> return false
      }
    }
    return hasDocs
  }

  private companion object {
    val KOTLIN = Regex("""\b(?:fun|val|var)\s+\w""")
    /**
     * MULTILINE makes "$" match at each line end, so any single line ending in ";" or "{" can
     * satisfy it.
     */
    val JAVA = Regex("""\b(?:public|private|protected|class|void)\b.*[;{]\s*$""", RegexOption.MULTILINE)
    // Kotlin declarations (a property only without initializer), Java method or field signatures,
    // parameter lines and the close of a parameter list.
    val SIGNATURE = Regex(
      """^(?:(?:\w+\s+)*(?:fun|class|interface|object|enum|constructor|typealias)\b|(?:\w+\s+)*va[lr]\s+[^=]*$|""" +
        """[\w<>\[\]?,.]+(?:\s+[\w<>\[\]?,.]+)+\s*(?:\(|;$)|\w+\s*:\s*[^=]+,?$|\))"""
    )
  }
}
