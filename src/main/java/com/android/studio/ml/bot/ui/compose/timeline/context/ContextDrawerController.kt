/*
 * Keeps a ContextDrawerState in sync with two sources: user-attached files from the persister,
 * narrowed to those that resolve to local files inside this project, and the file context offered
 * by chat context providers. Construction starts a collector on the persister's flow and
 * subscribes to editor open, close and selection events and to settings notifications, each of
 * which launches updateGeminiFiles on the given scope. Disposing only disconnects the message bus
 * connection.
 */
package com.android.studio.ml.bot.ui.compose.timeline.context

import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.studio.ml.bot.context.ChatContextProvider
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.prompting.toAttachment
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.intellij.util.messages.MessageBusConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting

internal class ContextDrawerController(
  private val project: Project,
  private val coroutineScope: CoroutineScope,
) : Disposable {

  val state = ContextDrawerState()

  @VisibleForTesting var messageBusConnection: MessageBusConnection? = null
    private set

  init {
    val persister = ContextDrawerPersister.getInstance()

    // Each emission replaces userFiles as a whole, and because allUserFiles is a StateFlow its
    // current list arrives first, so the drawer fills without waiting for a change.
    persister.allUserFiles
      .onEach { allFiles -> state.userFiles = filterFiles(allFiles) }
      .launchIn(coroutineScope)

    subscribeToMessageBus()
  }

  override fun dispose() {
    messageBusConnection?.disconnect()
    // Clearing the field after disconnecting makes a second dispose call do nothing.
    messageBusConnection = null
  }

  @VisibleForTesting
  fun filterFiles(files: Iterable<Attachment.TextFile>): List<Attachment.TextFile> {
    // The index is fetched once and reused for every file, while each membership check takes its
    // own read action.
    val projectFileIndex = runReadAction { ProjectFileIndex.getInstance(project) }
    // Input order is kept, and an empty input gives an empty list. A file is dropped when its path
    // has no VirtualFile in the local file system or when it lies outside the project.
    return files.filter { file ->
      val virtualFile = LocalFileSystem.getInstance().findFileByNioFile(file.path)
      virtualFile != null && runReadAction { projectFileIndex.isInProject(virtualFile) }
    }
  }

  private fun subscribeToMessageBus() {
    val busConnection = project.messageBus.connect()
    // Any earlier connection is disconnected before the new one is stored, so only one
    // subscription stays live.
    messageBusConnection?.disconnect()
    messageBusConnection = busConnection

    busConnection.subscribe(
      FileEditorManagerListener.FILE_EDITOR_MANAGER,
      object : FileEditorManagerListener {
        override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
          // The refresh is launched on the scope rather than run inside the callback, because
          // updateGeminiFiles is marked as requiring a background thread.
          coroutineScope.launch { updateGeminiFiles() }
        }

        override fun selectionChanged(event: FileEditorManagerEvent) {
          coroutineScope.launch { updateGeminiFiles() }
        }

        override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
          coroutineScope.launch { updateGeminiFiles() }
        }
      },
    )

    StudioBotSettingsNotificationService.getInstance()
      .notificationsFlow(this@ContextDrawerController)
      .onEach { _ -> updateGeminiFiles() }
      .launchIn(coroutineScope)

    // An initial refresh fills the drawer before any editor or settings event arrives.
    coroutineScope.launch { updateGeminiFiles() }
  }

  @RequiresBackgroundThread
  private fun updateGeminiFiles() {
    val contextProviders = ChatContextProvider.getContextFilesByProvider(project)

    // If context sharing is off, the result is null rather than an empty list. Otherwise,
    // providers without contextDrawerDisplayInfo are skipped, and only FileContextPiece entries
    // that convert to attachments are kept. For example, two file pieces and one other piece give
    // two attachments.
    state.geminiProviders =
      if (service<StudioBotAppSettings>().isContextSharingEnabled(project)) {
        contextProviders.mapNotNull { (provider, contextPieces) ->
          provider.contextDrawerDisplayInfo ?: return@mapNotNull null
          ContextDrawerState.ContextProviderWithFiles(
            provider = provider,
            files =
              contextPieces.mapNotNull {
                (it as? ChatContextProvider.FileContextPiece)?.let { piece ->
                  piece.file.toAttachment(project)
                }
              },
            isEnabled = true,
          )
        }
      } else {
        null
      }
  }
}
