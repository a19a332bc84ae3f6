package com.android.studio.ml.aida.transform

import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.vfs.VirtualFile

/**
 * Represents a source file: its content, language, original file,
 * relative path and the selected code.
 */
data class SourceCodeFile(
  val content: String,
  val lang: MimeType,
  val originalFile: VirtualFile,
  val relativePath: String,
  val selectedCode: String,
)
