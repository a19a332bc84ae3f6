/*
 * Keeps the query box's past queries in application settings as one encoded string and converts it
 * to and from QueryHistoryEntry objects each time queryHistory is read or set. Reading decodes
 * every non-blank line; setting drops invalid entries and encodes the rest.
 */
package com.android.studio.ml.bot.configuration

import androidx.compose.ui.text.TextRange
import com.android.studio.ml.bot.ui.compose.timeline.querybox.FileReference
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.vfs.LocalFileSystem
import java.net.URLDecoder
import java.net.URLEncoder
import kotlin.text.Charsets.UTF_8

/** A past query of the query box, as stored in settings. */
class QueryHistoryEntry internal constructor(
  val query: String?,
  internal val references: List<QueryBoxState.InlineReference>,
  val timestamp: Long?,
) {
  /**
   * The setter writes only valid entries, which is why it can use query!!.
   */
  fun isValid(): Boolean = query != null && timestamp != null
}

/** The query box's history, kept in the application settings so it survives a restart. */
@State(name = "StudioBotQueryHistory", storages = [Storage("studiobot.queryhistory.xml")])
class QueryHistorySettings : SimplePersistentStateComponent<QueryHistorySettings.State>(State()) {
  class State : BaseState() {
    // An entry a line: timestamp, query and each reference as start:end:path, URL-encoded and joined by spaces.
    var entries by string("")
  }

  var queryHistory: List<QueryHistoryEntry>
    get() = state.entries.orEmpty().lines().filter { it.isNotBlank() }.map { line ->
      val fields = line.split(' ').map { URLDecoder.decode(it, UTF_8) }
      // As the setter writes lines, field 0 is the timestamp and field 1 the query; the remaining
      // fields are references.
      val query = fields[1]
      val references = fields.drop(2).mapNotNull { ref ->
        val (start, end, path) = ref.split(':', limit = 3)
        // References to files that can no longer be found are dropped.
        val file = LocalFileSystem.getInstance().findFileByPath(path) ?: return@mapNotNull null
        val range = TextRange(start.toInt(), end.toInt())
        // The reference text is cut out of the query by its stored range.
        QueryBoxState.InlineReference(range, query.substring(range.start, range.end), FileReference(file))
      }
      // A timestamp that won't parse gives null, so the entry is invalid and is dropped on the
      // next save.
      QueryHistoryEntry(query, references, fields[0].toLongOrNull())
    }
    set(value) {
      // Encoding each field stops spaces and newlines in a query from breaking the layout: "fix
      // bug" is stored as "fix+bug". References that aren't FileReference are dropped.
      state.entries = value.filter { it.isValid() }.joinToString("\n") { entry ->
        val references = entry.references.mapNotNull { ref ->
          (ref.referencedItem as? FileReference)?.let { "${ref.range.start}:${ref.range.end}:${it.file.path}" }
        }
        (listOf("${entry.timestamp}", entry.query!!) + references).joinToString(" ") { URLEncoder.encode(it, UTF_8) }
      }
    }
}
