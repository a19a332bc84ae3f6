/*
 * Supplies small services for the chat timeline, plus a path from a code block's action to an edit
 * in the open editor. createMarkdownParser checks its flag on every parse, so turning link
 * stripping on or off needs no new parser. A MERGE_SUGGESTION_DOCS_ONLY code block becomes an
 * InsertDocumentationAction. Once its project is bound, running it takes the first selected editor
 * file and merges the code's doc comments into that text with mergeDocComments. It writes the
 * result back in a write command only when the text changed.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.parse.CodeBlockAction
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import org.commonmark.node.AbstractVisitor
import org.commonmark.node.Link
import org.commonmark.parser.Parser

interface ConversationCollector {
  val isBusyReceiving: StateFlow<Boolean>
  val newMessagesFlow: Flow<ComposeMessage>

  suspend fun onConversationEvent(event: SmlConversation, projectProvider: ProjectProvider)

  fun dispose()
}

class StudioMlBotSettingsState {
  var shouldStripLinks: Boolean = false

  companion object {
    /**
     * Looked up as an application service on each call; nothing is cached here.
     */
    fun getInstance(): StudioMlBotSettingsState = service()
  }
}

class CodeParsingThreadProvider {
  /**
   * limitedParallelism(1) lets at most one code-parsing task run at a time, on threads borrowed
   * from the default pool.
   */
  val codeParsingSingleThreadDispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)
}

/** A commonmark parser that replaces links by their text while [shouldStripLinks] is true. */
fun createMarkdownParser(shouldStripLinks: () -> Boolean): Parser =
  Parser.builder().postProcessor { document ->
    if (shouldStripLinks()) {
      // Visits every link in the parsed tree and replaces it by its children, so [docs](x) leaves
      // only the text docs in its paragraph.
      document.accept(object : AbstractVisitor() {
        override fun visit(link: Link) {
          var child = link.firstChild
          while (child != null) {
            // The next sibling is read before insertBefore, because insertBefore moves the child
            // out of the link and changes its next.
            val next = child.next
            link.insertBefore(child)
            child = next
          }
          // The emptied link is removed only after all of its children have moved, so their order
          // is kept.
          link.unlink()
        }
      })
    }
    // The visitor edits the document in place, and the same node is returned.
    document
  }.build()

fun CodeBlockAction.toChunkAction(
  message: ComposeMessage,
  codeChunk: SmlConversation.CodeChunk,
  scope: CoroutineScope,
): ChunkAction? = when (this) {
  CodeBlockAction.MERGE_SUGGESTION_DOCS_ONLY -> InsertDocumentationAction(codeChunk.text)
}

// Merges the doc comments of [code] into the file selected in the editor; the timeline controller
// binds [project] when the action is registered.
internal class InsertDocumentationAction(private val code: String) : ChunkAction {
  override val name = "Insert documentation"
  /**
   * Stays null until bound, and run returns at once while it is null.
   */
  var project: Project? = null

  override fun run() {
    val project = project ?: return
    // Only the first selected file is used. With no selection or no document, nothing happens.
    val file = FileEditorManager.getInstance(project).selectedFiles.firstOrNull() ?: return
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return
    val merged = mergeDocComments(code, document.text)
    // Unchanged text is not written back, so no write command runs for a merge that changed
    // nothing.
    if (merged != document.text) WriteCommandAction.runWriteCommandAction(project) { document.setText(merged) }
  }
}

private val DOC_COMMENT = Regex("""/\*\*[\s\S]*?\*/""")
/**
 * Group 1 is the declared name, found after optional type parameters and one receiver: "fun <T>
 * List.foo(" gives foo, and "val x: Int" gives x.
 */
private val DECLARATION = Regex("""\b(?:fun|class|interface|object|val|var)\s+(?:<[^>]*>\s*)?(?:\w+\.)?(\w+)""")

private fun declarationName(line: String): String? = DECLARATION.find(line)?.groupValues?.get(1)

/** Puts each doc comment of [code] above the same-named declaration of [target], replacing its old one. */
internal fun mergeDocComments(code: String, target: String): String {
  var lines = target.lines()
  for (doc in DOC_COMMENT.findAll(code)) {
    // A doc belongs to the first nonblank line after it that is not an annotation. A doc followed
    // by no such line is skipped.
    val declaration = code.substring(doc.range.last + 1).lines().map { it.trim() }
      .firstOrNull { it.isNotEmpty() && !it.startsWith("@") } ?: continue
    val name = declarationName(declaration) ?: continue
    // Lines starting with * are skipped, so a declaration quoted inside an existing comment body
    // is not matched. The first match wins.
    val index = lines.indexOfFirst { !it.trimStart().startsWith("*") && declarationName(it) == name }
    if (index < 0) continue
    var start = index
    // start climbs over annotation lines so that the new doc lands above them.
    while (start > 0 && lines[start - 1].trim().startsWith("@")) start--
    var from = start
    if (from > 0 && lines[from - 1].trim().endsWith("*/")) {
      from = (from - 1 downTo 0).firstOrNull { lines[it].trim().startsWith("/**") } ?: from
    }
    val indent = lines[index].takeWhile { it.isWhitespace() }
    // Each doc line is trimmed and given the declaration's indent, with one extra space before
    // star lines: with a two-space indent, "* foo" becomes three spaces then "* foo".
    val docLines = doc.value.lines().map { indent + if (it.trim().startsWith("*")) " " + it.trim() else it.trim() }
    // Lines from from up to start, the old doc, are dropped. The annotations and the declaration,
    // from start on, stay.
    lines = lines.subList(0, from) + docLines + lines.subList(start, lines.size)
  }
  // lines() also splits on \r\n, so the result uses \n line breaks throughout.
  return lines.joinToString("\n")
}
