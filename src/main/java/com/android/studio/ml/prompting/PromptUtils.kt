/*
 * Converts between prompts and the chat timeline's attachment models, and renders prompt chunks as
 * query text. extractAttachments combines image attachments taken from blob chunks of the last
 * message with text-file attachments built from the files of every context message. Text-file
 * attachments and context files convert both ways: one way resolves the attachment's path through
 * the virtual file system, the other reads the file's path, a project-relative label and an icon
 * under read actions.
 */
package com.android.studio.ml.prompting

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.TextRange
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.studio.ml.util.getIconInfoOrNull
import com.android.tools.idea.studiobot.mimetype.markdownLanguageName
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiManager
import java.nio.file.Path
import org.intellij.lang.annotations.Language

/** Returns the system message found in the prompt if it exists. */
fun Prompt.systemMessage(): Prompt.Message? =
  messages.filterIsInstance<Prompt.SystemMessage>().singleOrNull()

/** Gets the last message in the prompt. */
fun Prompt.lastMessage(): Prompt.Message =
  messages.last()

/** Returns a string representation suitable for query submission to Studio Bot */
fun Prompt.Message.queryString(): String =
  chunks.joinToString("\n") { it.queryString() ?: "" }.trimEnd()

/** Extracts attachments from a prompt see [Prompt.Message.extractBlobAttachments] */
fun Prompt.extractAttachments(project: Project): List<Attachment> =
  lastMessage().extractBlobAttachments() + extractFileAttachments(project)

/**
 * Files are gathered from every context message in message order, and duplicates are kept as they
 * appear.
 */
fun Prompt.extractFileAttachments(project: Project): List<Attachment.TextFile> =
  messages.filterIsInstance<Prompt.ContextMessage>().flatMap { it.files }.map { it.toAttachment(project) }

/** Parses blob type prompt chunks to model image attachments. */
fun Prompt.Message.extractBlobAttachments(): List<Attachment.InMemoryImage> =
  chunks
    .filterIsInstance<Prompt.BlobChunk>()
    .mapNotNull { chunk ->
      val attachmentId = chunk.extraData?.get("AttachmentId") as? String
      // Each extraData value is cast with as?, so a missing key or a value of another type gives
      // null instead of throwing.
      val attachmentPath = chunk.extraData?.get("AttachmentPath") as? Path

      // A chunk without an id or path, or whose mime type is not a supported image type, is left
      // out of the result.
      if (attachmentId == null || attachmentPath == null || !ImageAttachment.SupportedImageTypes.isSupportedImageMimeType(chunk.mimeType)) {
        return@mapNotNull null
      }

      // A missing painter also drops the chunk.
      val painter = chunk.extraData?.get("AttachmentPainter") as? Painter
                    ?: return@mapNotNull null

      // The image starts in the loaded state with the chunk's painter and raw data.
      Attachment.InMemoryImage(
        attachmentId,
        attachmentPath,
        chunk.mimeType,
        mutableStateOf(LoadablePainter.Loaded(painter, chunk.data)),
      )
    }

/** Renders the chunk in the way studio bot expects it. */
@Language("Markdown")
fun Prompt.Chunk.queryString(): String? {
  // A code chunk becomes a fenced block tagged with its language's markdown name, or untagged when
  // the language is null; any other chunk kind gives null, which a message's queryString joins as
  // an empty line.
  return when (this) {
    is Prompt.TextChunk -> text
    is Prompt.CodeChunk -> """
      |```${language?.markdownLanguageName() ?: ""}
      |${text}
      |```
      """.trimMargin()

    else -> null
  }
}

fun makeSmlConversationRequest(displayText: String, attachments: List<Attachment>, inlineReferenceRanges: List<TextRange>, isMarkdown: Boolean) =
  SmlConversation.Request(displayText, attachments, inlineReferenceRanges, isMarkdown)

fun Attachment.TextFile.toContextFileOrNull(): Prompt.ContextFile? {
  // Returns null when no virtual file exists at the path.
  val file = VirtualFileManager.getInstance().findFileByNioPath(path) ?: return null
  return Prompt.ContextFile(file, attachedByUser = attachedByUser)
}

fun Prompt.ContextFile.toAttachment(project: Project): Attachment.TextFile {
  // PSI lookup needs read access; a null PSI file leads to a null icon.
  val psiFile = runReadAction { PsiManager.getInstance(project).findFile(virtualFile) }
  // The label removes the project base path from the absolute path, so base /work/app and file
  // /work/app/src/A.kt give /src/A.kt; a null base path keeps the full path.
  return Attachment.TextFile(
    virtualFile.toNioPath(),
    attachedByUser,
    virtualFile.toNioPath().toString().removePrefix(project.basePath ?: ""),
    icon = runReadAction { psiFile?.getIconInfoOrNull() }
  )
}
