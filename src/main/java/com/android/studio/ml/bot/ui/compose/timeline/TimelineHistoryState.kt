package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.lazy.LazyListState
import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.intellij.openapi.diagnostic.Logger
import kotlinx.collections.immutable.PersistentList
import org.jetbrains.annotations.VisibleForTesting

/**
 * Maintains all items for this session that have been
 * sent or received, while the session is live.
 */
sealed interface TimelineHistoryState {
  /**
   * The default state, when there are no prompts submitted by the user for this session.
   */
  data class Empty(
    val authState: Authenticator.AuthState,
    val sampleQueries: List<String>,
  ): TimelineHistoryState {
    /**
     * Declared in the body, so it is left out of equals, hashCode and copy.
     */
    private val logger = Logger.getInstance(Empty::class.java)
    init {
      // An empty list is only logged as an error; the state is still created.
      if (sampleQueries.isEmpty()) {
        logger.error("Created timeline empty state with no sample queries")
      }
    }
  }
  /**
   * The state when chat events are present, i.e. the user has requested something at
   * least once.
   */
  data class WithMessages(
    val messages: PersistentList<ComposeMessage>,
    val lazyScrollState: LazyListState = LazyListState(),
  ): TimelineHistoryState {
    /**
     * -1 means no scroll has been requested yet.
     */
    @VisibleForTesting
    internal var requestedScrollToIndex: Int = -1
      private set

    suspend fun scrollToBottom() {
      // Set before the suspending scroll, so it holds even if scrolling is cancelled.
      requestedScrollToIndex = 0
      // Index 0 is the latest message.
      lazyScrollState.scrollToItem(0)
    }
  }
}
