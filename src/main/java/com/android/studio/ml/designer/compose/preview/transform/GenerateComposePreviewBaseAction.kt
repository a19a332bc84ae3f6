/*
 * Generates Compose Preview code for target @Composable functions by sending a custom transform
 * request to the active model provider and showing the returned changes in a diff view. Subclasses
 * supply the feature-flag check and the target functions. update shows the action only when the
 * flag is on, the bot is available and allowed for the project, the file is not excluded, and at
 * least one target exists. generateComposePreviews starts a worker-thread coroutine tied to the
 * editor and builds the request with buildCustomTransform. It runs the transform under a
 * cancellable background progress and passes the result to botDiffLauncher on the UI thread.
 */
package com.android.studio.ml.designer.compose.preview.transform

import com.android.studio.ml.FileContext
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.bot.diff.BotDiffLauncher
import com.android.studio.ml.designer.compose.preview.transform.utils.createPromptComposableDependenciesContext
import com.android.studio.ml.designer.compose.preview.transform.utils.extractComposableDependencies
import com.android.studio.ml.designer.compose.preview.transform.utils.showErrorNotification
import com.android.studio.ml.designer.compose.preview.transform.utils.createRetryAction
import com.android.tools.idea.concurrency.AndroidCoroutineScope
import com.android.tools.idea.concurrency.AndroidDispatchers
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.util.concurrency.annotations.RequiresReadLock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.TestOnly
import org.jetbrains.kotlin.psi.KtNamedFunction

/**
 * A base generic abstract action for generating Compose Previews for an Android Compose app.
 *
 * @param text representing the text associated with the action, which will be displayed to the user.
 */
abstract class GenerateComposePreviewBaseAction (
  text: String
) : AnAction(
  text
) {
  /**
   * Update runs on a background thread, which keeps the PSI inspection in
   * getTargetComposableFunctions off the UI thread.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT
  override fun update(e: AnActionEvent) {
    super.update(e)
    // Hidden by default, so every early return below leaves the action hidden; only reaching the
    // end shows it.
    e.presentation.isEnabledAndVisible = false
    if (!isActionFlagEnabled()) { return }

    val project = e.project ?: return
    val studioBot = StudioBot.getInstance()
    if (!studioBot.isAvailable() || !studioBot.isContextAllowed(project)) { return }

    val virtualFile = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    if (StudioBot.getInstance().aiExcludeService(project).isFileExcluded(virtualFile)) { return }

    // Check that at least one target @Composable function is present for the current event
    getTargetComposableFunctions(e).ifEmpty { return }

    e.presentation.isEnabledAndVisible = true
  }

  protected abstract fun isActionFlagEnabled(): Boolean;

  /**
   * Callers must hold a read lock; the default supplier in generateComposePreviews wraps this call
   * in readAction.
   */
  @RequiresReadLock
  protected abstract fun getTargetComposableFunctions(e: AnActionEvent): List<KtNamedFunction>

  /**
   * Generates Compose Previews and displays new or modified files in a diff view.
   *
   * @param e              Current action event to get access to data context and project
   * @param composableFunctions supplier of the composable functions to generate previews for;
   * defaults to [getTargetComposableFunctions] evaluated in a read action.
   */
  protected fun generateComposePreviews(
    e: AnActionEvent,
    composableFunctions: suspend () -> List<KtNamedFunction> = {
      readAction {
        getTargetComposableFunctions(e)
      }
    },
  ) {
    val psiFile = e.getData(CommonDataKeys.PSI_FILE) ?: return
    // Only an EditorImpl is accepted because its disposable scopes the coroutine, so the
    // generation's lifetime is tied to the editor.
    val editor = e.getData(CommonDataKeys.EDITOR) as? EditorImpl ?: return
    AndroidCoroutineScope(editor.disposable).launch (AndroidDispatchers.workerThread) {
      // A smart pointer keeps a usable reference to the file while the request runs in the
      // background.
      val filePointer = readAction { SmartPointerManager.createPointer(psiFile) }
      // An empty target list ends the coroutine quietly, with no progress indicator or
      // notification.
      val composableFunctionsList = composableFunctions().ifEmpty { return@launch }
      try {
        val offset = readAction { editor.caretModel.offset }
        val customTransform = buildCustomTransform(filePointer, offset, composableFunctionsList)
        val result = try {
          withBackgroundProgress(
            filePointer.project,
            StudioGeminiBundle.message("designer.ml.actions.progress.indicator.generating.previews"),
            cancellable = true) {
              // getOrThrow turns a failed result into an exception, so the catch below treats it
              // like any other failure.
              ModelProvider.activeModelProvider().transformService.transform(customTransform, filePointer.project).getOrThrow()
          }
        }
        catch (throwable: Throwable) {
          // A cancelled generation ends quietly, with no error or retry.
          if (throwable is CancellationException) throw throwable
          // With no project in the event, nothing is shown and the coroutine just ends. Retry
          // reruns with the same event and supplier, so the target functions are evaluated again.
          e.getData(CommonDataKeys.PROJECT)?.let { project ->
            withContext(AndroidDispatchers.uiThread) {
              showErrorNotification(
                StudioGeminiBundle.message("designer.action.generate.preview.error.balloon.text"),
                project,
                listOf(createRetryAction { generateComposePreviews(e, composableFunctions) }),
              )
            }
          }
          return@launch
        }
        // On success the returned changes are shown as a diff session on the UI thread.
        e.getData(CommonDataKeys.PROJECT)?.let {
          withContext(AndroidDispatchers.uiThread) {
            botDiffLauncher.showTransformSession(it, result)
          }
        }
      }
      catch (exception: Exception) {
        // This outer catch covers failures while building the request or showing the diff;
        // cancellation is rethrown so coroutine cancellation still propagates.
        if (exception is CancellationException) throw exception
        e.getData(CommonDataKeys.PROJECT)?.let { project ->
          withContext(AndroidDispatchers.uiThread) {
            showErrorNotification(
              StudioGeminiBundle.message("designer.action.generate.preview.error.balloon.text"),
              project,
              listOf(createRetryAction { generateComposePreviews(e, composableFunctions) }),
            )
          }
        }
      }
    }
  }

  /**
   * Mutable so tests can swap the launcher through setBotDiffLauncherForTest.
   */
  internal var botDiffLauncher: BotDiffLauncher = BotDiffLauncher.INSTANCE

  internal suspend fun buildCustomTransform(
    filePointer: SmartPsiElementPointer<PsiFile>,
    caretOffset: Int,
    composableFunctions: List<KtNamedFunction>
  ): TransformRequest.CustomTransform {
    // Context information about dependencies of the target composables; it is only added to the
    // query when the extra parameter context flag is turned on.
    val (dependenciesPrompt, additionalFiles) = readAction {
      // Dependency extraction walks the composables' PSI, so it runs under a read action.
      createPromptComposableDependenciesContext(extractComposableDependencies(composableFunctions))
    }
    // The !! below throws if the pointer has no virtual file; generateComposePreviews catches that
    // and shows the error notification.
    val currentFile = filePointer.virtualFile
    val filesContextList = mutableListOf<FileContext>()
    // The current file comes first and carries the caret offset as its caret info.
    filesContextList.add(FileContext(currentFile!!, MimeType.KOTLIN, listOf(FileContext.CaretInfo(caretOffset))))
    // The current file is filtered out of the dependency files so it is not listed twice; the
    // dependency files carry no caret info.
    filesContextList.addAll(additionalFiles.filter { it != currentFile }.map { FileContext(it, MimeType.KOTLIN, emptyList()) })
    // trimMargin strips whitespace up to the leading bar only on lines that have one, and ${'$'}
    // renders a literal dollar sign in the example. The source of every target function follows,
    // separated by blank lines. The dependency prompt is appended, with a bar prefix, only when
    // the extra-context flag is on.
    val query = """
      |
@Preview annotation can't be added directly to Composables that have parameters.

For example, if you have a `@Composable` that takes as input user information like this:

```
@Composable
fun UserProfile(user: User) {
    Column {
      Text("Name: ${'$'}{user.name}")
      Text("Age: ${'$'}{user.age}")
    }
}
```

You can't add a @Preview annotation directly to the `UserProfile` function. Instead, you can can
create a separate function and call the `UserProfile` function with the necessary arguments.

For the example above, the code for a generated Compose Preview would look like this:

```
import androidx.compose.ui.tooling.preview.Preview

@Preview
@Composable
fun UserProfilePreview() {
  val user = User(name = "John", surname = "Doe", age = 20)
  UserProfile(user)
}
```

      |Generate the code for a Compose Preview corresponding to the following Composable(s):

      ${readAction { composableFunctions.joinToString("\n\n") { it.text } }}

      ${if (StudioFlags.COMPOSE_PREVIEW_GENERATE_EXTRA_PARAMETER_CONTEXT.get()) "|$dependenciesPrompt" else ""}
     """.trimMargin()
    // The query and file contexts together form the request passed to the transform service.
    return TransformRequest.CustomTransform(query, filesContextList)
  }

  @TestOnly
  fun setBotDiffLauncherForTest(botDiffLauncher: BotDiffLauncher) {
    // Replaces the launcher used on success, so tests can observe the result without opening a
    // real diff view.
    this.botDiffLauncher = botDiffLauncher
  }
}
