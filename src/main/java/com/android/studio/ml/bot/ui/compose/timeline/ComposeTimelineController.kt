/*
 * Drives the chat tool window. ComposeTimelineController turns the bot model's conversation events
 * into a newest-first message list. It combines that list with the sign-in state into
 * TimelineState, and carries submit, attach and clear actions back to the model. All its
 * coroutines run in the scope passed in, which dispose cancels last. ChatToolWindowFactory builds
 * the controller and its parts on one EDT scope, shows ModelIssueBanner above ChatTimeline in a
 * ComposePanel, and ties the controller's lifetime to the tool window content.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposePanel
import androidx.compose.ui.graphics.ImageBitmap
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ModelIssue
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.BotModel
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.QueryHistoryEntry
import com.android.studio.ml.bot.configuration.QueryHistorySettings
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerController
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerPersister
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.studio.ml.bot.ui.compose.timeline.querybox.FileReference
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState
import com.android.studio.ml.deprecation.DeprecationPolicy
import com.android.studio.ml.prompting.toAttachment
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

/**
 * The state is Loading only while the message list is still null. Content holds either the
 * empty-history view or the message view.
 */
sealed interface TimelineState {
  object Loading : TimelineState

  data class Content(val history: TimelineHistoryState) : TimelineState
}

private val SAMPLE_QUERIES = listOf(
  "How do I add a RecyclerView to a layout?",
  "What does a ViewModel do?",
  "Write a Kotlin function that reverses a string",
)

class ComposeTimelineController internal constructor(
  val project: Project,
  private val botModel: BotModel,
  private val collector: ConversationCollector,
  internal val queryBoxController: QueryBoxController,
  internal val contextDrawerController: ContextDrawerController,
  private val scope: CoroutineScope,
) : Disposable {
  val studioBotFlags = StudioBotFlags
  // Created once per controller and passed into every WithMessages value, so the scroll position
  // outlives each new state.
  private val scrollState = LazyListState()

  // Null until the history is replayed; index 0 is the latest message.
  private val messages = MutableStateFlow<PersistentList<ComposeMessage>?>(null)

  // Before replay the state is Loading. After replay with no messages it is Empty, with the
  // current auth state and the sample queries. A change in auth state alone also emits a new
  // value. Eagerly keeps the value current even with no collector.
  val timelineState: StateFlow<TimelineState> =
    combine(messages, service<Authenticator>().authenticationState) { list, auth ->
      when {
        list == null -> TimelineState.Loading
        list.isEmpty() -> TimelineState.Content(TimelineHistoryState.Empty(auth, SAMPLE_QUERIES))
        else -> TimelineState.Content(TimelineHistoryState.WithMessages(list, scrollState))
      }
    }.stateIn(scope, SharingStarted.Eagerly, TimelineState.Loading)

  // The active provider's issue for the banner; follows provider changes until dismissed.
  private val activeProvider = MutableStateFlow(ModelProvider.activeModelProvider())
  // Written by the provider collector below and by dismissModelIssue; ModelIssueBanner collects
  // it.
  val modelIssue = MutableStateFlow<ModelIssue>(ModelIssue.None)

  init {
    val projectProvider = ProjectProvider.wrap(project)
    // Each new message is put at index 0. A message that arrives before the replay turns the null
    // list into a one-element list, which ends Loading early.
    scope.launch { collector.newMessagesFlow.collect { m -> messages.update { (it ?: persistentListOf()).add(0, m) } } }
    scope.launch {
      botModel.conversationFlow
        .onSubscription {
          botModel.history.forEach { collector.onConversationEvent(it, projectProvider) }
          // Makes the list non-null even when the history was empty, which switches the view from
          // Loading to Empty.
          messages.update { it ?: persistentListOf() }
        }
        .collect { collector.onConversationEvent(it, projectProvider) }
    }
    // Clearing sets an empty list, not null, so the view shows Empty rather than Loading.
    scope.launch { botModel.historyCleared.collect { messages.value = persistentListOf() } }
    // A provider change replaces activeProvider. flatMapLatest below then drops the old provider's
    // issue flow and follows the new one.
    service<ActiveModelProvider>().addListener(this) { activeProvider.value = ModelProvider.activeModelProvider() }
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    scope.launch { activeProvider.flatMapLatest { it.modelIssueFlow }.collect { modelIssue.value = it } }
  }

  // Only the current value is cleared. The next issue the active provider emits shows the banner
  // again.
  fun dismissModelIssue() {
    modelIssue.value = ModelIssue.None
  }

  fun submitUserQuery() {
    val state = queryBoxController.queryBoxState
    val query = state.textFieldState.text.toString()
    if (query.isBlank()) return
    // The references are copied because inlineReferences is cleared below, before the coroutine
    // reads them.
    val references = state.inlineReferences.toList()
    // References to the same file are deduplicated, so a file named twice becomes one attachment.
    val referencedFiles = references.mapNotNull { (it.referencedItem as? FileReference)?.file }
      .distinct().map { Prompt.ContextFile(it, attachedByUser = true).toAttachment(project) }
    val attachments = state.imageAttachments + state.otherAttachments + referencedFiles
    // One timestamp is shared by the in-memory entry and the persisted settings entry.
    val entry = QueryBoxState.HistoryEntry(query, references, System.currentTimeMillis())
    state.queryHistory += entry
    service<QueryHistorySettings>().run { queryHistory += QueryHistoryEntry(query, references, entry.timestamp) }
    queryBoxController.resetTextField()
    state.imageAttachments.clear()
    state.otherAttachments.clear()
    state.inlineReferences.clear()
    // The call runs on Dispatchers.Default, off the EDT scope. The active provider and the drawer
    // state are read when the coroutine starts, not at click time.
    scope.launch(Dispatchers.Default) {
      botModel.converseAndPersist(
        query, project, contextDrawerController.state, ModelProvider.activeModelProvider(),
        attachments = attachments,
        inlineReferenceRanges = references.map { it.range },
      )
    }
  }

  fun attachFile() {
    // A cancelled chooser returns null, and nothing happens. A chosen file goes to
    // ContextDrawerPersister, not into the query box attachments.
    val file = FileChooser.chooseFile(FileChooserDescriptorFactory.createSingleFileDescriptor(), project, ProjectUtil.guessProjectDir(project)) ?: return
    ContextDrawerPersister.getInstance().addFiles(listOf(Prompt.ContextFile(file, attachedByUser = true).toAttachment(project)))
  }

  // The message list is emptied by the historyCleared collector in init, not here.
  fun clearHistory() = botModel.clearHistory()

  // A new message has appeared: show the latest one.
  fun appearanceAnimationCompleted() {
    // Reads the latest state. Nothing happens while Loading or when the history is Empty.
    val history = (timelineState.value as? TimelineState.Content)?.history
    if (history is TimelineHistoryState.WithMessages) scope.launch { history.scrollToBottom() }
  }

  fun registerChunkActions(actions: List<ChunkAction>) {
    // Only InsertDocumentationAction instances get the project; other actions are left as they
    // are.
    actions.filterIsInstance<InsertDocumentationAction>().forEach { it.project = project }
  }

  fun unregisterChunkActions(actions: List<ChunkAction>) {}

  // The collector and the drawer controller are disposed before the scope is cancelled.
  override fun dispose() {
    collector.dispose()
    contextDrawerController.dispose()
    scope.cancel()
  }
}

class ChatToolWindowFactory : ToolWindowFactory {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    // With SupervisorJob, one failing child coroutine does not cancel its siblings. The EDT
    // dispatcher makes state updates run on the UI thread.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.EDT)
    // The controller and the query box share this scope. The context drawer uses the same job with
    // Dispatchers.Default.
    val controller = ComposeTimelineController(
      project,
      service<BotModel>(),
      collector = SmlConversationCollector(userAvatarProvider = { ImageBitmap(1, 1) }),
      queryBoxController = QueryBoxController(QueryBoxState(service<QueryHistorySettings>().queryHistory), project, scope, Dispatchers.EDT),
      contextDrawerController = ContextDrawerController(project, scope + Dispatchers.Default),
      scope = scope,
    )
    val panel = ComposePanel()
    panel.setContent {
      Column {
        ModelIssueBanner(controller)
        // weight(1f) gives the timeline all the height left under the banner.
        ChatTimeline(controller, Modifier.weight(1f), deprecationPolicy = DeprecationPolicy())
      }
    }
    val content = ContentFactory.getInstance().createContent(panel, null, false)
    // Disposing the content disposes the controller, which in turn cancels the shared scope.
    content.setDisposer(controller)
    toolWindow.contentManager.addContent(content)
  }
}
