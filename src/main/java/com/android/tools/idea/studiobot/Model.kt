/*
 * Declares the model contract: a Model turns a Prompt and a GenerationConfig into a Flow of
 * Content pieces, and TextContent carries text, citations and free-form metadata. There are three
 * kinds of Citation, each with a TextRange and a CitationAction that defaults to CITE_DIRECT.
 * Status and StatusRuntimeException carry a backend status code. MimeType wraps a MIME string and
 * provides constants and a mapping from Markdown fence tags.
 */
package com.android.tools.idea.studiobot

import com.android.tools.idea.studiobot.CitationAction.CITE_DIRECT
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.util.TextRange
import java.io.Serializable
import kotlinx.coroutines.flow.Flow

interface Model {
  fun generateContent(prompt: Prompt, config: GenerationConfig): Flow<Content>
}

data class GenerationConfig(val useCache: Boolean)

sealed interface Content {
  data class TextContent(val text: String, val citations: List<Citation> = emptyList(), val metadata: Map<String, Any> = emptyMap()) : Content
}

enum class CitationAction { CITE_INDIRECT, CITE_DIRECT, BLOCK }

sealed class Citation : Serializable {
  abstract val action: CitationAction

  data class Web(val url: String, val range: TextRange, override val action: CitationAction = CITE_DIRECT) : Citation()

  data class RemoteRepository(val repositoryUrl: String, val filePath: String, val range: TextRange, override val action: CitationAction = CITE_DIRECT) :
    Citation()

  data class LocalFile(val filePath: String, val range: TextRange, override val action: CitationAction = CITE_DIRECT) : Citation()
}

data class Status(val code: Int, val description: String? = null)

/**
 * Only codes 100 to 599 count: 503 gives 503, and 0 gives null.
 */
fun Status.toHttpStatusCode(): Int? = code.takeIf { it in 100..599 }

/**
 * With no description, the message becomes "Backend status <code>".
 */
class StatusRuntimeException(val status: Status, cause: Throwable? = null) :
  RuntimeException(status.description ?: "Backend status ${status.code}", cause)

/**
 * Equality goes by the string, so MimeType("text/kotlin") equals KOTLIN.
 */
data class MimeType(val mimeType: String) {
  override fun toString() = mimeType

  companion object {
    val KOTLIN = MimeType("text/kotlin")
    val JAVA = MimeType("text/java")
    val XML = MimeType("text/xml")
    val JSON = MimeType("application/json")
    val TEXT = MimeType("text/plain")
    val PNG = MimeType("image/png")
    val JPEG = MimeType("image/jpeg")
    private val aliases = mapOf("kt" to KOTLIN, "kts" to KOTLIN, "json" to JSON, "text" to TEXT, "txt" to TEXT)

    // An unknown tag gives "text/<tag>".
    fun fromMarkdownLanguageName(name: String): MimeType? {
      val tag = name.trim().lowercase()
      // The tag is trimmed and lowercased, and aliases are tried first. Otherwise the tag must
      // consist only of word characters, plus, hash, dot or dash. "Kotlin" gives text/kotlin,
      // "c++" gives text/c++, and "my lang" or "" gives null.
      return aliases[tag] ?: MimeType("text/$tag").takeIf { tag.matches(Regex("[\\w+#.-]+")) }
    }
  }
}
