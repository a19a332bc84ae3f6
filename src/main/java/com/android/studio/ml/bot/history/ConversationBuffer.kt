/*
 * Holds a bounded chat history as a StateFlow, counting conversations by their Request entries and
 * keeping only the most recent ones.
 */
package com.android.studio.ml.bot.history

import com.android.studio.ml.SmlConversation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** In-memory history keeping the last [maxConversations] conversations (a Request and its response). */
class ConversationBuffer(private val maxConversations: Int, history: List<SmlConversation>) {
  /**
   * The starting history is trimmed too, so the bound holds from the start.
   */
  private val _state = MutableStateFlow(trim(history))
  val state: StateFlow<List<SmlConversation>> = _state.asStateFlow()

  fun addEntry(entry: SmlConversation) {
    // update retries the lambda if another thread changes the state at the same time, so each
    // entry is added once.
    _state.update { trim(it + entry) }
  }

  fun clear() {
    _state.value = emptyList()
  }

  private fun trim(entries: List<SmlConversation>): List<SmlConversation> {
    val starts = entries.indices.filter { entries[it] is SmlConversation.Request }
    // Drops everything before the Request that starts the oldest conversation kept: with a limit
    // of 2 and Requests at 0, 3 and 5, the first 3 entries go.
    return if (starts.size <= maxConversations) entries else entries.drop(starts[starts.size - maxConversations])
  }
}
