// Stand-in for the host IDE (IntelliJ Platform): local virtual files.
package com.intellij.openapi.vfs

import com.intellij.openapi.fileEditor.FileDocumentManager
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

open class VirtualFile internal constructor(private val file: Path) {
  val name: String get() = file.fileName?.toString() ?: file.toString()
  val path: String get() = file.toString().replace('\\', '/')
  val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
  val isDirectory: Boolean get() = Files.isDirectory(file)
  val isValid: Boolean get() = Files.exists(file)
  val parent: VirtualFile? get() = file.parent?.let(::VirtualFile)
  val children: Array<VirtualFile> get() = if (isDirectory) Files.list(file).use { it.sorted().map(::VirtualFile).toList() }.toTypedArray() else emptyArray()
  val length: Long get() = if (isValid && !isDirectory) Files.size(file) else 0

  fun toNioPath(): Path = file
  fun contentsToByteArray(): ByteArray = Files.readAllBytes(file)
  /**
   * Files are equal by path, with a new object for each lookup; IntelliJ keeps one instance per
   * file.
   */
  override fun equals(other: Any?) = other is VirtualFile && other.file == file
  override fun hashCode() = file.hashCode()
  override fun toString() = "file://$path"
}

object LocalFileSystem {
  @JvmStatic fun getInstance() = this

  fun findFileByNioFile(file: Path) = file.toAbsolutePath().normalize().takeIf { Files.exists(it) }?.let(::VirtualFile)
  fun findFileByPath(path: String) = findFileByNioFile(Paths.get(path))
}

object VirtualFileManager {
  @JvmStatic fun getInstance() = this

  fun findFileByNioPath(path: Path) = LocalFileSystem.findFileByNioFile(path)
}

object VfsUtilCore {
  @JvmStatic fun getRelativePath(file: VirtualFile, ancestor: VirtualFile): String? =
    ancestor.toNioPath().takeIf { file.toNioPath().startsWith(it) }?.relativize(file.toNioPath())?.joinToString("/")

  @JvmStatic fun loadText(file: VirtualFile) = String(file.contentsToByteArray(), Charsets.UTF_8)
}

object VfsUtil {
  @JvmStatic fun saveText(file: VirtualFile, text: String) {
    // Writes at once with no write action, which IntelliJ's saveText requires.
    Files.writeString(file.toNioPath(), text)
    FileDocumentManager.getInstance().getCachedDocument(file)?.takeIf { it.text != text }?.setText(text)
  }
}
