/*
 * Scans reply text for a fixed list of Android topics and for backticked identifiers offered as
 * names. TopicRecognizer tests each topic's regex against the whole text. NameSuggestions reads
 * only the TextChunk parts of a response and ignores other chunk kinds.
 */
package com.android.studio.ml.bot.parse

import com.android.studio.ml.SmlConversation

data class Topic(val name: String)

/** Finds the Android topics of a small fixed vocabulary that a text names. */
object TopicRecognizer {
  /**
   * Patterns are case-sensitive unless they carry (?i). For example, "compose" in lowercase does
   * not match Jetpack Compose, while "Coroutine" matches Kotlin coroutines.
   */
  private val topics = listOf(
    "Jetpack Compose" to """\bCompose\b|@Composable""",
    "Gradle" to """\bGradle\b|build\.gradle""",
    "Kotlin coroutines" to """(?i)\bcoroutines?\b""",
    "Kotlin Flow" to """\b(?:StateFlow|SharedFlow|Flow)\b""",
    "Room" to """\bRoom\b|@Dao\b|@Entity\b""",
    "ViewModel" to """\bViewModel\b""",
    "LiveData" to """\bLiveData\b""",
    "Hilt" to """\bHilt\b|\bDagger\b""",
    "WorkManager" to """\bWorkManager\b""",
    "Navigation" to """\bNavController\b|\bNavHost\b|\bNavigation component\b""",
    "DataStore" to """\bDataStore\b""",
    "RecyclerView" to """\bRecyclerView\b""",
    "Permissions" to """(?i)\bruntime permissions?\b|\brequestPermissions\b""",
  ).map { (name, pattern) -> Topic(name) to Regex(pattern) }

  /**
   * Keeps the list order and reports each topic at most once, however often it matches. Unmatched
   * text gives an empty list.
   */
  fun find(text: String): List<Topic> = topics.filter { it.second.containsMatchIn(text) }.map { it.first }
}

/** Names a reply proposes: identifiers in backticks that look like Kotlin names. */
data class NameSuggestions(val names: List<String>) {
  companion object {
    /**
     * Only a span that holds exactly one identifier matches, so `foo()` or `a.b` are skipped.
     */
    private val CODE_SPAN = Regex("""`([A-Za-z_][A-Za-z0-9_]*)`""")
    private val KEYWORDS = setOf(
      "as", "break", "class", "continue", "do", "else", "false", "for", "fun", "if", "in", "interface", "is", "null",
      "object", "package", "return", "super", "this", "throw", "true", "try", "typealias", "val", "var", "when", "while",
    )

    /**
     * For example, spans `x`, `val`, `userName` and `userName` give ["userName"]. Single letters
     * and keywords are dropped, and duplicates keep their first position. No match gives null
     * rather than an empty list.
     */
    fun find(chunks: List<SmlConversation.ResponseChunk>): NameSuggestions? =
      chunks.filterIsInstance<SmlConversation.TextChunk>()
        .flatMap { chunk -> CODE_SPAN.findAll(chunk.text).map { it.groupValues[1] } }
        .filter { it.length > 1 && it !in KEYWORDS }
        .distinct()
        .takeIf { it.isNotEmpty() }
        ?.let { NameSuggestions(it) }
  }
}
