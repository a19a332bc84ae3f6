/*
 * Converts conversation entries to BotHistoryEntry protos for storage and back. Requests store
 * their text, markdown flag, inline reference ranges and attachments. Each response chunk also
 * stores its trace and model id, and each chunk kind sets its own fields. Enum values (code
 * actions, error severity, citation action) are stored by name and read back with valueOf, so
 * renaming a constant makes old entries that use it throw. When a request is saved, attachments of
 * other types and images that haven't loaded are left out.
 */
package com.android.studio.ml.bot.history

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.TextRange as ComposeTextRange
import com.android.studio.ml.ModelError
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.parse.CodeBlockAction
import com.android.studio.ml.bot.parse.NameSuggestions
import com.android.studio.ml.bot.parse.Topic
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.studio.ml.proto.BotHistoryEntry
import com.android.studio.ml.proto.BotHistoryEntry.EntryKind
import com.android.studio.ml.util.KeyedIcon
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.CitationAction
import com.android.tools.idea.studiobot.MimeType
import com.google.protobuf.ByteString
import com.intellij.openapi.util.TextRange
import java.nio.file.Path
import org.jetbrains.skia.Image

/** Converts conversation entries to history protos and back. */
object BotHistoryProto {
  /**
   * Requests carry no metadata, so none is set here.
   */
  fun makeRequestProto(request: SmlConversation.Request): BotHistoryEntry =
    BotHistoryEntry.newBuilder()
      .setKind(EntryKind.REQUEST)
      .setText(request.text)
      .setIsMarkdown(request.isMarkdown)
      .addAllInlineReferenceRanges(request.inlineReferenceRanges.map {
        // Each Compose text range is stored as its start and end ints.
        BotHistoryEntry.Range.newBuilder().setStart(it.start).setEnd(it.end).build()
      })
      .addAllAttachments(request.attachments.mapNotNull { it.toProto() })
      .build()

  fun makeChunkProto(chunk: SmlConversation.ResponseChunk): BotHistoryEntry {
    // Metadata is set for every chunk kind before the kind-specific fields.
    val b = BotHistoryEntry.newBuilder().setMetadata(
      BotHistoryEntry.Metadata.newBuilder().setTraceId(chunk.metadata.traceId).setModelId(chunk.metadata.modelId)
    )
    when (chunk) {
      is SmlConversation.TextChunk ->
        b.setKind(EntryKind.TEXT).setText(chunk.text).setVerified(chunk.verified).addAllTopics(chunk.topics.map { it.name })
      is SmlConversation.CodeChunk -> {
        // Actions are stored by enum name and restored with CodeBlockAction.valueOf.
        b.setKind(EntryKind.CODE).setText(chunk.text).addAllActions(chunk.actions.map { it.name })
        // Language is set only when known; on reading, hasLanguage tells a missing language from a
        // present one.
        chunk.language?.let { b.setLanguage(it.mimeType) }
      }
      is SmlConversation.BlockedCodeChunk -> b.setKind(EntryKind.BLOCKED_CODE)
      is SmlConversation.ErrorChunk -> b.setKind(EntryKind.ERROR).setError(
        BotHistoryEntry.ModelError.newBuilder().setMessage(chunk.error.message).setSeverity(chunk.error.severity.name)
      )
      is SmlConversation.CitationsChunk -> b.setKind(EntryKind.CITATIONS).addAllCitations(chunk.citations.map { it.toProto() })
      is SmlConversation.EndOfMessage -> {
        b.setKind(EntryKind.END_OF_MESSAGE).addAllTopics(chunk.topics.map { it.name })
        // Name suggestions are written only when present, and hasNameSuggestions checks for them
        // on reading.
        chunk.nameSuggestions?.let { b.setNameSuggestions(BotHistoryEntry.NameSuggestions.newBuilder().addAllNames(it.names)) }
      }
    }
    return b.build()
  }

  /** Returns null for entries of an unknown kind. */
  fun makeSmlConversation(entry: BotHistoryEntry): SmlConversation? {
    // Unset proto metadata reads as its defaults, trace 0 and an empty model id, the same as
    // SmlMetadata.NONE.
    val metadata = SmlMetadata(entry.metadata.traceId, entry.metadata.modelId)
    val topics = entry.topicsList.map { Topic(it) }
    return when (entry.kind) {
      EntryKind.REQUEST -> SmlConversation.Request(
        entry.text,
        entry.attachmentsList.map { it.toAttachment() },
        entry.inlineReferenceRangesList.map { ComposeTextRange(it.start, it.end) },
        entry.isMarkdown,
      )
      // The stored verified flag becomes isFeedbackDisabled, the field verified is derived from.
      EntryKind.TEXT -> SmlConversation.TextChunk(entry.text, metadata, entry.verified, topics)
      EntryKind.CODE -> SmlConversation.CodeChunk(
        text = entry.text,
        metadata = metadata,
        language = if (entry.hasLanguage()) MimeType(entry.language) else null,
        actions = entry.actionsList.map { CodeBlockAction.valueOf(it) },
      )
      EntryKind.BLOCKED_CODE -> SmlConversation.BlockedCodeChunk(metadata)
      EntryKind.ERROR ->
        SmlConversation.ErrorChunk(ModelError(entry.error.message, ModelError.Severity.valueOf(entry.error.severity)), metadata)
      EntryKind.CITATIONS -> SmlConversation.CitationsChunk(entry.citationsList.map { it.toCitation() }, metadata)
      EntryKind.END_OF_MESSAGE -> SmlConversation.EndOfMessage(
        metadata, topics, if (entry.hasNameSuggestions()) NameSuggestions(entry.nameSuggestions.namesList) else null
      )
      else -> null
    }
  }

  private fun Attachment.toProto(): BotHistoryEntry.Attachment? {
    val b = BotHistoryEntry.Attachment.newBuilder()
    when (this) {
      is Attachment.TextFile -> {
        b.setPath(path.toString()).setAttachedByUser(attachedByUser).setLabel(label)
        // The icon key and color are stored only when the attachment has an icon.
        icon?.let { b.setIconKey(it.key).setIconColor(it.color) }
      }
      is ImageAttachment -> {
        // Only loaded images have bytes to keep.
        val loaded = painter.value as? LoadablePainter.Loaded ?: return null
        // The loaded image bytes are copied into the proto.
        b.setIsImage(true).setData(ByteString.copyFrom(loaded.imageBytes)).setMimeType(mimeType.mimeType)
        when (this) {
          is Attachment.InMemoryImage -> { b.setId(id); path?.let { b.setPath(it.toString()) } }
          is Attachment.Image -> b.setId(id).setPath(path.toString()).setOnDisk(true)
          else -> {}
        }
      }
      else -> return null
    }
    return b.build()
  }

  private fun BotHistoryEntry.Attachment.toAttachment(): Attachment {
    val p = if (hasPath()) Path.of(path) else null
    if (!isImage) {
      // A text attachment needs a stored path; p!! throws when there isn't one.
      return Attachment.TextFile(p!!, attachedByUser, label, icon = if (hasIconKey()) KeyedIcon(iconKey, iconColor) else null)
    }
    val bytes = data.toByteArray()
    // Bytes that don't decode keep the attachment (they are still sent to the model) with a blank painter.
    val painter = runCatching { BitmapPainter(Image.makeFromEncoded(bytes).toComposeImageBitmap()) }
      .getOrElse { ColorPainter(Color.Transparent) }
    // The state starts as Loaded with the original bytes, so saving again keeps the image.
    val state = mutableStateOf<LoadablePainter>(LoadablePainter.Loaded(painter, bytes))
    // onDisk picks Image, which needs a path, over InMemoryImage, whose path may be null.
    return if (onDisk) Attachment.Image(id, p!!, MimeType(mimeType), state) else Attachment.InMemoryImage(id, p, MimeType(mimeType), state)
  }

  private fun Citation.toProto(): BotHistoryEntry.Citation {
    val b = BotHistoryEntry.Citation.newBuilder().setAction(action.name)
    val range = when (this) {
      is Citation.Web -> { b.setType(BotHistoryEntry.Citation.Type.WEB).setUrl(url); range }
      is Citation.RemoteRepository -> {
        b.setType(BotHistoryEntry.Citation.Type.REMOTE_REPOSITORY).setRepositoryUrl(repositoryUrl).setFilePath(filePath); range
      }
      is Citation.LocalFile -> { b.setType(BotHistoryEntry.Citation.Type.LOCAL_FILE).setFilePath(filePath); range }
    }
    // Every citation type stores the start and end offsets of its range.
    return b.setRangeStart(range.startOffset).setRangeEnd(range.endOffset).build()
  }

  private fun BotHistoryEntry.Citation.toCitation(): Citation {
    val range = TextRange(rangeStart, rangeEnd)
    // Restored with valueOf, which throws on an unknown name.
    val action = CitationAction.valueOf(action)
    return when (type) {
      BotHistoryEntry.Citation.Type.WEB -> Citation.Web(url, range, action)
      BotHistoryEntry.Citation.Type.REMOTE_REPOSITORY -> Citation.RemoteRepository(repositoryUrl, filePath, range, action)
      BotHistoryEntry.Citation.Type.LOCAL_FILE -> Citation.LocalFile(filePath, range, action)
      else -> error("Unknown citation type $type")
    }
  }
}
