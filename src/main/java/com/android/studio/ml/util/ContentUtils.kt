/*
 * Parses a fenced Markdown code block into its code and a MimeType read from the fence's language
 * tag.
 */
package com.android.studio.ml.util

import com.android.tools.idea.studiobot.MimeType

object ContentUtils {
  data class CodeBlockData(val code: String, val language: MimeType?)

  /** Splits "```lang\ncode\n```" (closing fence optional) into code and language. */
  fun getCodeBlockData(text: String): CodeBlockData {
    val body = text.trimStart().removePrefix("```")
    /**
     * Only the first word of the fence line counts, so "```kotlin run" gives the tag "kotlin".
     */
    val languageName = body.substringBefore('\n').trim().substringBefore(' ')
    /**
     * Text without a newline has no code. "```kotlin\nval x = 1\n```" gives "val x = 1".
     */
    val code = if ('\n' in body) body.substringAfter('\n').trimEnd().removeSuffix("```").trimEnd() else ""
    return CodeBlockData(code, languageName.takeIf { it.isNotEmpty() }?.let { MimeType.fromMarkdownLanguageName(it) })
  }
}
