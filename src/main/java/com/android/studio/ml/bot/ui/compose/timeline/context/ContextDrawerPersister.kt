package com.android.studio.ml.bot.ui.compose.timeline.context

import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.flow.StateFlow

/** Defines the operations for persisting files that the user attached via the Context drawer. */
internal interface ContextDrawerPersister {
  /** A flow that emits the complete list of all user-attached files whenever the list changes. */
  val allUserFiles: StateFlow<List<Attachment.TextFile>>

  fun addFiles(files: Collection<Attachment.TextFile>)

  fun removeFile(file: Attachment.TextFile)

  fun removeFiles(files: Collection<Attachment.TextFile>)

  /**
   * Drops stored files that no longer resolve.
   */
  fun removeInvalidFiles()

  fun clearUserFiles()

  companion object {
    // One application-level service, shared by every project's controller.
    fun getInstance(): ContextDrawerPersister =
      ApplicationManager.getApplication().getService(ContextDrawerPersister::class.java)
  }
}
