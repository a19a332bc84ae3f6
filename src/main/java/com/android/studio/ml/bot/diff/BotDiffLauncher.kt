/*
 * The default INSTANCE opens one diff window per modified file of a transform result, with the
 * current text on the left and the generated text on the right.
 */
package com.android.studio.ml.bot.diff

import com.android.studio.ml.ModifiedFile
import com.android.studio.ml.TransformResult
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore

/** Shows the files of a transform result next to their current text. */
interface BotDiffLauncher {
  fun showTransformSession(project: Project, result: TransformResult)

  companion object {
    val INSTANCE: BotDiffLauncher = object : BotDiffLauncher {
      override fun showTransformSession(project: Project, result: TransformResult) {
        val factory = DiffContentFactory.getInstance()
        for (file in result.modifiedFiles) {
          val (title, oldText, newText) = when (file) {
            is ModifiedFile.ChangedFile -> Triple(file.file.path,
              FileDocumentManager.getInstance().getDocument(file.file)?.text ?: VfsUtilCore.loadText(file.file), file.newText)
            is ModifiedFile.NewFile -> Triple(file.path, "", file.text)
          }
          val request = SimpleDiffRequest(title, factory.create(project, oldText), factory.create(project, newText), "Current", "Generated")
          DiffManager.getInstance().showDiff(project, request)
        }
      }
    }
  }
}
