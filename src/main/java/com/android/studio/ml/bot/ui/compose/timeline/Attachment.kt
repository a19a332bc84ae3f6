/*
 * Models what a query can carry: a text file shown by its label, or an image. An image's painter
 * is held as Compose state, so readers recompose when loading finishes. InMemoryImage holds a
 * writable MutableState and an optional path. Image requires a path and holds read-only State.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.util.KeyedIcon
import com.android.tools.idea.studiobot.MimeType
import java.nio.file.Path

sealed interface Attachment {
  /** [label]: the path shown, relative to the project when possible. */
  data class TextFile(
    val path: Path,
    val attachedByUser: Boolean,
    val label: String,
    val icon: KeyedIcon?,
  ) : Attachment

  data class InMemoryImage(
    val id: String,
    val path: Path?,
    override val mimeType: MimeType,
    override val painter: MutableState<LoadablePainter>,
  ) : ImageAttachment

  data class Image(
    val id: String,
    val path: Path,
    override val mimeType: MimeType,
    override val painter: State<LoadablePainter>,
  ) : ImageAttachment
}

sealed interface ImageAttachment : Attachment {
  val painter: State<LoadablePainter>
  val mimeType: MimeType

  object SupportedImageTypes {
    private val types = setOf("image/png", "image/jpeg", "image/gif", "image/webp")

    /**
     * Compares the exact string, so any variant spelling or added parameters are not recognised.
     */
    fun isSupportedImageMimeType(mimeType: MimeType): Boolean = mimeType.mimeType in types
  }
}
