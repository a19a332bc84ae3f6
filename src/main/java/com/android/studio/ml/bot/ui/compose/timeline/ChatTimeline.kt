/*
 * Shows a chat timeline as either its content or a loading indicator. The public overload collects
 * the controller's timeline state and turns controller methods into callbacks, then passes them to
 * the internal overload. The internal overload takes plain state and lambdas, so tests can drive
 * it without a controller. All user actions flow back to the controller through these callbacks.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.LoadingIndicator
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.android.studio.ml.deprecation.DeprecationPolicy
import org.jetbrains.annotations.VisibleForTesting

@Composable
fun ChatTimeline(
  controller: ComposeTimelineController,
  modifier: Modifier = Modifier,
  deprecationPolicy: DeprecationPolicy,
) {
  // collectAsState recomposes this function on each emission, and the delegated property always
  // reads the latest value.
  val state by controller.timelineState.collectAsState()

  ChatTimeline(
    timelineState = state,
    queryBoxController = controller.queryBoxController,
    contextDrawerState = controller.contextDrawerController.state,
    projectProvider = ProjectProvider.wrap(controller.project),
    studioBotFlags = controller.studioBotFlags,
    onSubmitClick = remember(controller) { { controller.submitUserQuery() } },
    onAttachClick = remember(controller) { { controller.attachFile() } },
    onClearClick = remember(controller) { { controller.clearHistory() } },
    onAppearanceAnimationComplete =
      remember(controller) { { controller.appearanceAnimationCompleted() } },
    onChunkActionsAdded =
      remember(controller) { { actions -> controller.registerChunkActions(actions) } },
    onChunkActionsDisposed =
      remember(controller) { { actions -> controller.unregisterChunkActions(actions) } },
    modifier = modifier,
    deprecationPolicy = deprecationPolicy,
  )
}

/**
 * Its defaults for the clear and chunk-action callbacks are no-ops, so callers such as tests can
 * leave them out.
 */
@VisibleForTesting
@Composable
internal fun ChatTimeline(
  timelineState: TimelineState,
  queryBoxController: QueryBoxController,
  contextDrawerState: ContextDrawerState,
  projectProvider: ProjectProvider,
  studioBotFlags: StudioBotFlags,
  onSubmitClick: () -> Unit,
  onAttachClick: () -> Unit,
  onAppearanceAnimationComplete: () -> Unit,
  modifier: Modifier = Modifier,
  onClearClick: () -> Unit = {},
  onChunkActionsAdded: (List<ChunkAction>) -> Unit = {},
  onChunkActionsDisposed: (List<ChunkAction>) -> Unit = {},
  deprecationPolicy: DeprecationPolicy,
) {
  // The smart cast lets TimelineContent receive the Content subtype; every other state falls
  // through to the loading branch.
  if (timelineState is TimelineState.Content) {
    TimelineContent(
      state = timelineState,
      queryBoxController = queryBoxController,
      projectProvider = projectProvider,
      contextDrawerState = contextDrawerState,
      deprecationPolicy = deprecationPolicy,
      studioBotFlags = studioBotFlags,
      onSubmitClick = onSubmitClick,
      onAttachClick = onAttachClick,
      onClearClick = onClearClick,
      modifier = modifier.testTag("chat.timeline.content.root"),
      onAppearanceAnimationComplete = onAppearanceAnimationComplete,
      onChunkActionsAdded = onChunkActionsAdded,
      onChunkActionsDisposed = onChunkActionsDisposed,
    )
  } else {
    // The two test tags let UI tests tell the loading branch from the content branch.
    LoadingIndicator(modifier.testTag("chat.timeline.loading"))
  }
}
