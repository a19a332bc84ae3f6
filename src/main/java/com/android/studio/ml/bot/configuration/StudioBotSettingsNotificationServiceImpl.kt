/*
 * Sends settings-change notifications to registered listeners and offers the same notifications as
 * a Flow. Listeners added with a parent Disposable are removed when it is disposed; others stay
 * until removeListener is called.
 */
package com.android.studio.ml.bot.configuration

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class StudioBotSettingsNotificationServiceImpl : StudioBotSettingsNotificationService {
  private val listeners = CopyOnWriteArrayList<StudioBotSettingsNotificationService.Listener>()

  override fun addListener(parentDisposable: Disposable?, l: StudioBotSettingsNotificationService.Listener) {
    listeners += l
    parentDisposable?.let { Disposer.register(it, Disposable { listeners -= l }) }
  }

  override fun removeListener(l: StudioBotSettingsNotificationService.Listener) {
    listeners -= l
  }

  override fun notifySettingsUpdated() {
    listeners.forEach { it.settingsUpdated() }
  }

  /** Emits Unit per notification; completes when [parentDisposable] is disposed. */
  override fun notificationsFlow(parentDisposable: Disposable?): Flow<Unit> = callbackFlow {
    // trySend doesn't suspend, so the notifying thread never waits on the collector.
    val listener = StudioBotSettingsNotificationService.Listener { trySend(Unit) }
    addListener(null, listener)
    // Disposing the parent closes the channel, which ends the flow and runs awaitClose.
    parentDisposable?.let { Disposer.register(it, Disposable { channel.close() }) }
    // Also runs when the collector cancels, so the listener never outlives the flow.
    awaitClose { removeListener(listener) }
  }
}
