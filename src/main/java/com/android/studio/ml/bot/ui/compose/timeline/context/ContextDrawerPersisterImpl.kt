/*
 * Persists the attached text files to one settings file and exposes them as a StateFlow. Every
 * change goes through the synchronized update: it computes the new list, skips results equal to
 * the current one, publishes the new list, then rewrites the whole file. A failed write is only
 * logged, so the in-memory list can be ahead of the file. The file is read once, when the instance
 * is built.
 */
package com.android.studio.ml.bot.ui.compose.timeline.context

import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Keeps the attached files of all projects in a settings file (a line per file: path, attachedByUser
// and label, tab-separated), so they survive a restart.
internal class ContextDrawerPersisterImpl(
  private val storage: Path = PathManager.getConfigDir().resolve("options").resolve("contextDrawerFiles.txt"),
) : ContextDrawerPersister {
  private val stored = MutableStateFlow(load())
  override val allUserFiles: StateFlow<List<Attachment.TextFile>> = stored.asStateFlow()

  override fun addFiles(files: Collection<Attachment.TextFile>) =
    update { old -> (old + files).distinctBy { it.path } }

  override fun removeFile(file: Attachment.TextFile) = removeFiles(listOf(file))

  override fun removeFiles(files: Collection<Attachment.TextFile>) {
    val paths = files.map { it.path }.toSet()
    update { old -> old.filterNot { it.path in paths } }
  }

  /**
   * Drops entries whose path is no longer a regular file, such as deleted files or paths that are
   * now directories.
   */
  override fun removeInvalidFiles() = update { old -> old.filter { Files.isRegularFile(it.path) } }

  override fun clearUserFiles() = update { emptyList() }

  @Synchronized
  private fun update(change: (List<Attachment.TextFile>) -> List<Attachment.TextFile>) {
    val new = change(stored.value)
    // An equal result skips both the publish and the disk write.
    if (new == stored.value) return
    stored.value = new
    try {
      // Parent directories are created first so the first save also works in a fresh config
      // directory.
      Files.createDirectories(storage.parent)
      Files.write(storage, new.map { "${it.path}\t${it.attachedByUser}\t${it.label}" })
    } catch (e: IOException) {
      Logger.getInstance(ContextDrawerPersisterImpl::class.java).warn("Cannot save attached files", e)
    }
  }

  private fun load(): List<Attachment.TextFile> {
    if (!Files.isRegularFile(storage)) return emptyList()
    return Files.readAllLines(storage).mapNotNull { line ->
      val f = line.split('\t')
      // Lines with fewer than three fields are skipped. toBoolean is true only for "true",
      // ignoring case, so any other value loads as false.
      if (f.size < 3) null else Attachment.TextFile(Path.of(f[0]), f[1].toBoolean(), f[2], null)
    }
  }
}
