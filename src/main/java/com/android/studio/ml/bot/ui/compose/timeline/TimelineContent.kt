/*
 * Renders the content state of the chat timeline. An empty history shows a greeting with sample
 * queries; otherwise a bottom-anchored list of messages is shown. Below them come an optional
 * context drawer and the query box. Each message is broken into chunks and Markdown blocks and
 * drawn with BasicText and fixed styles. Code chunks report their actions to the caller when they
 * enter composition and again when they leave it. The query box lists completion choices above the
 * field, and sends keys first to the completion popup, then to submit and history navigation.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.StudioBotProjectSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettingsImpl.ProjectContextSharing.OptedIn
import com.android.studio.ml.bot.configuration.StudioBotProjectSettingsImpl.ProjectContextSharing.OptedOut
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerIcons
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerPersister
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.android.studio.ml.deprecation.DeprecationPolicy
import com.android.tools.idea.studiobot.Citation
import com.intellij.openapi.components.service
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.ui.component.IconButtonState

private val BOLD = TextStyle(fontWeight = FontWeight.Bold)
private val SMALL = TextStyle(fontSize = 12.sp, color = Color.DarkGray)
private val LINK = TextStyle(color = Color(0xFF2F65CA))
private val ERROR = TextStyle(color = Color(0xFFC62828))
private val SELECTED = Color(0xFFD5E1F7)
private val MONOSPACE = TextStyle(fontFamily = FontFamily.Monospace)

/**
 * Callback type used for chunk actions reported on entering and leaving composition.
 */
private typealias Actions = (List<ChunkAction>) -> Unit

@Composable
internal fun TimelineContent(
  state: TimelineState.Content,
  queryBoxController: QueryBoxController,
  projectProvider: ProjectProvider,
  contextDrawerState: ContextDrawerState,
  deprecationPolicy: DeprecationPolicy,
  studioBotFlags: StudioBotFlags,
  onSubmitClick: () -> Unit,
  onAttachClick: () -> Unit,
  onClearClick: () -> Unit,
  modifier: Modifier,
  onAppearanceAnimationComplete: () -> Unit,
  onChunkActionsAdded: Actions,
  onChunkActionsDisposed: Actions,
) {
  // The history area takes weight 1f, so the drawer and the query box keep their natural height at
  // the bottom.
  Column(modifier.fillMaxSize().background(Color.White).padding(8.dp)) {
    when (val history = state.history) {
      is TimelineHistoryState.Empty -> Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
        // A name is shown only when the state is Authorized and carries user info with a name;
        // otherwise the heading is generic.
        val name = (history.authState as? Authenticator.AuthState.Authorized)?.userInfo?.name
        LogInOrOut(history.authState)
        BasicText(if (name != null) "Hello, $name! Try asking:" else "Try asking:", Modifier.padding(4.dp), BOLD)
        // Clicking a sample only fills the query box through setQuery; it does not submit.
        history.sampleQueries.forEach { query ->
          BasicText(query, Modifier.clickable { queryBoxController.setQuery(query) }.padding(4.dp), LINK)
        }
      }
      is TimelineHistoryState.WithMessages -> {
        // Keyed on the message count, so this runs on first display and again whenever the count
        // changes. It does not run when an existing message's content grows.
        LaunchedEffect(history.messages.size) { onAppearanceAnimationComplete() }
        // The controller puts the newest message at index 0. reverseLayout therefore draws it at
        // the bottom, and earlier messages stack upward.
        LazyColumn(Modifier.weight(1f), history.lazyScrollState, reverseLayout = true) {
          // Keying by id keeps each message's composition state, including its chunk effects, when
          // new messages are prepended ahead of it.
          items(history.messages, key = { it.id }) { Message(it, onChunkActionsAdded, onChunkActionsDisposed) }
        }
        BasicText("Clear chat", Modifier.align(Alignment.End).clickable(onClick = onClearClick).padding(4.dp), LINK)
      }
    }
    if (studioBotFlags.isContextAttachmentEnabled) ContextDrawer(contextDrawerState, projectProvider, onAttachClick)
    QueryBox(queryBoxController, onSubmitClick)
  }
}

@Composable
private fun Message(message: ComposeMessage, onAdded: Actions, onDisposed: Actions) {
  val isUser = message is ComposeMessage.UserQuestion
  Column(Modifier.fillMaxWidth().padding(vertical = 4.dp).background(if (isUser) Color(0xFFE8EEF9) else Color(0xFFF4F4F4)).padding(8.dp)) {
    BasicText(if (isUser) "You" else "Assistant", style = BOLD)
    if (message is ComposeMessage.UserQuestion) {
      message.otherAttachments.forEach { BasicText("Attached: ${(it as? Attachment.TextFile)?.label}", style = SMALL) }
      message.imageAttachments.forEach { BasicText("Attached an image", style = SMALL) }
    }
    // Verified chunks, when present, are drawn before the regular chunks under their own heading.
    if (message is ComposeMessage.BotResponse && message.hasVerifiedChunks.value) {
      BasicText("Verified answer", style = BOLD)
      message.verifiedResponseChunks.forEach { Chunk(it, onAdded, onDisposed) }
    }
    message.chunks.forEach { Chunk(it, onAdded, onDisposed) }
    // The trailing ellipsis stays while the response is still streaming.
    if (message is ComposeMessage.BotResponse && message.inProgress.value) BasicText("…")
  }
}

@Composable
private fun Chunk(chunk: ComposeChunk, onAdded: Actions, onDisposed: Actions) {
  when (chunk) {
    is ComposeChunk.Markdown -> chunk.children.forEach { Block(it) }
    is ComposeChunk.Text -> BasicText(chunk.text)
    is ComposeChunk.Code -> {
      // Keyed on the actions list. When the list changes, onDispose reports the old list before
      // the new one is added, and leaving composition reports removal too. With the controller's
      // callbacks, this is where InsertDocumentationAction receives its project.
      DisposableEffect(chunk.actions) {
        onAdded(chunk.actions)
        onDispose { onDisposed(chunk.actions) }
      }
      Code(chunk.block.content)
      // Each action is shown by its name, and a click calls its run.
      Row { chunk.actions.forEach { BasicText(it.name, Modifier.clickable(onClick = it::run).padding(4.dp), LINK) } }
    }
    is ComposeChunk.BlockedCode -> BasicText("Code withheld: it matches an existing source.", style = ERROR)
    is ComposeChunk.Error -> chunk.children.forEach { Block(it, ERROR) }
    is ComposeChunk.Citations -> Citations(chunk.citations)
  }
}

@Composable
private fun Block(block: MarkdownBlock, style: TextStyle = TextStyle.Default) {
  // Any block type not listed here is drawn as a 1 dp divider line.
  when (block) {
    is MarkdownBlock.Paragraph -> BasicText(block.text, Modifier.padding(vertical = 2.dp), style)
    is MarkdownBlock.Heading -> BasicText(block.text, Modifier.padding(vertical = 4.dp), style.merge(BOLD))
    is MarkdownBlock.CodeBlock -> Code(block.content)
    is MarkdownBlock.ListBlock -> block.items.forEachIndexed { index, item ->
      Row {
        // Numbers come from position alone; for example, the third item of an ordered list gets
        // "3. ".
        BasicText(if (block.ordered) "${index + 1}. " else "• ", style = style)
        Column { item.forEach { Block(it, style) } }
      }
    }
    is MarkdownBlock.BlockQuote -> Column(Modifier.padding(start = 12.dp)) { block.children.forEach { Block(it, style) } }
    is MarkdownBlock.HtmlBlock -> BasicText(block.content, style = style)
    else -> Box(Modifier.fillMaxWidth().padding(vertical = 4.dp).height(1.dp).background(Color.LightGray))
  }
}

/**
 * Used for both code chunks and Markdown code blocks, so the two look the same.
 */
@Composable
private fun Code(text: String) =
  BasicText(text, Modifier.fillMaxWidth().padding(vertical = 4.dp).background(Color(0xFFE9E9E9)).padding(6.dp), MONOSPACE)

@Composable
private fun Citations(citations: List<Citation>) {
  // An empty list draws nothing, not even the heading.
  if (citations.isEmpty()) return
  BasicText("Sources:", Modifier.padding(top = 4.dp), SMALL.merge(BOLD))
  // A remote repository entry joins repositoryUrl and filePath as they are, with no separator
  // added.
  citations.forEach { citation ->
    val text = when (citation) {
      is Citation.Web -> citation.url
      is Citation.RemoteRepository -> citation.repositoryUrl + citation.filePath
      is Citation.LocalFile -> citation.filePath
    }
    BasicText("• $text", style = SMALL)
  }
}

@Composable
private fun ContextDrawer(state: ContextDrawerState, projectProvider: ProjectProvider, onAttachClick: () -> Unit) {
  Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      BasicText("Context", Modifier.weight(1f), BOLD)
      // The drawer's providers are null while the project's consent is not given.
      val shared = state.geminiProviders != null
      // A click flips the project setting. The label changes only once the drawer state's
      // geminiProviders follows it.
      BasicText(if (shared) "Files shared (opt out)" else "Files not shared (opt in)", Modifier.clickable {
        projectProvider.project.service<StudioBotProjectSettings>().projectContextSharing = if (shared) OptedOut else OptedIn
      }.padding(4.dp), LINK)
      BasicText("Attach", Modifier.clickable(onClick = onAttachClick).padding(4.dp), LINK)
    }
    state.userFiles.forEach { file ->
      Row(verticalAlignment = Alignment.CenterVertically) {
        // The icon colour is used as an ARGB value, with a fixed fallback when there is no icon or
        // no colour.
        Box(Modifier.padding(end = 4.dp).size(10.dp).background(Color(file.icon?.color ?: 0xFF9E9E9E)))
        BasicText(file.label, Modifier.weight(1f), SMALL)
        // Removal goes through the persister, and the row disappears only when the drawer state
        // updates.
        Box(Modifier.clickable { ContextDrawerPersister.getInstance().removeFile(file) }) {
          ContextDrawerIcons.RemoveContext(this, IconButtonState())
        }
      }
    }
    // Disabled providers are hidden. Each file of an enabled provider is labelled with that
    // provider's display name.
    state.geminiProviders.orEmpty().filter { it.isEnabled }.forEach { p ->
      p.files.forEach { BasicText("${it.label} (${p.provider.contextDrawerDisplayInfo?.name})", style = SMALL) }
    }
  }
}

@Composable
private fun QueryBox(controller: QueryBoxController, onSubmitClick: () -> Unit) {
  val state = controller.queryBoxState
  val completions = controller.completionPopupController
  // The list area shows whenever a completion has started, even when it has no items.
  if (state.completionStartIndex != null) {
    Column(Modifier.fillMaxWidth().border(1.dp, Color.LightGray)) {
      completions.selectableItems.forEach { item ->
        BasicText(
          item.reference.shortName,
          Modifier.fillMaxWidth().background(if (item.isSelected) SELECTED else Color.White)
            .clickable {
              completions.onItemSelected(item)
              // The selection moves at once. Acceptance needs a text layout, so before the first
              // layout only the highlight changes.
              state.textLayoutResult?.let(controller::onCompletionAccepted)
            }
            .padding(4.dp),
        )
      }
    }
  }
  Row(Modifier.fillMaxWidth().border(1.dp, Color.Gray).padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
    BasicTextField(
      state = state.textFieldState,
      modifier = Modifier.weight(1f).onPreviewKeyEvent { it.type == KeyEventType.KeyDown && onQueryKey(it, controller, onSubmitClick) },
      onTextLayout = { state.textLayoutResult = it() },
    )
    // Like Enter, Send first accepts any selected history entry and then submits.
    BasicText("Send", Modifier.clickable { controller.historyPopupController.accept(); onSubmitClick() }.padding(6.dp), LINK)
  }
}

// Completion popup keys first; then Enter (also Ctrl+Enter) submits and Up/Down walk the history from an empty box.
private fun onQueryKey(event: KeyEvent, controller: QueryBoxController, onSubmitClick: () -> Unit): Boolean {
  val state = controller.queryBoxState
  val completions = controller.completionPopupController
  val history = controller.historyPopupController
  // Completion keys apply only while the popup has items. With none, Enter falls through to the
  // branch below and submits.
  if (state.completionStartIndex != null && completions.selectableItems.isNotEmpty()) {
    when (event.key) {
      Key.DirectionUp -> completions.onSelectionMovedUp()
      Key.DirectionDown -> completions.onSelectionMovedDown()
      // Enter or Tab is consumed even when no layout exists yet and nothing is accepted.
      Key.Enter, Key.Tab -> state.textLayoutResult?.let(controller::onCompletionAccepted)
      Key.Escape -> controller.resetCompletionState(cancelled = true)
      else -> return false
    }
  } else {
    when {
      // Shift+Enter is not consumed, so the text field handles it itself.
      event.key == Key.Enter && !event.isShiftPressed -> {
        history.accept()
        onSubmitClick()
      }
      // Up walks the history only from an empty box or while an entry is selected. For example,
      // with "hi" typed and nothing selected, Up returns false and moves the cursor as usual.
      event.key == Key.DirectionUp && (state.textFieldState.text.isEmpty() || history.selectedEntry != null) -> history.moveUp()
      event.key == Key.DirectionDown && history.selectedEntry != null -> history.moveDown()
      event.key == Key.Escape && history.selectedEntry != null -> history.dismiss()
      else -> return false
    }
  }
  // Returning true consumes the key so the text field never receives it.
  return true
}
