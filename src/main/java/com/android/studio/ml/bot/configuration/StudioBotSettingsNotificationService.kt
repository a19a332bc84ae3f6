/*
 * Defines a hub for settings-change signals: listeners register, optionally with a parent
 * Disposable, and the project settings setter calls notifySettingsUpdated after storing a new
 * sharing choice.
 */
package com.android.studio.ml.bot.configuration

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.Flow
import java.util.EventListener

interface StudioBotSettingsNotificationService {
  fun addListener(parentDisposable: Disposable? = null, l: Listener)

  fun removeListener(l: Listener)

  fun notifySettingsUpdated()

  fun notificationsFlow(parentDisposable: Disposable?): Flow<Unit>

  fun interface Listener : EventListener {
    fun settingsUpdated()
  }

  companion object {
    /**
     * Returns the implementation class from the application service container, not this interface
     * type.
     */
    fun getInstance(): StudioBotSettingsNotificationServiceImpl {
      return service<StudioBotSettingsNotificationServiceImpl>()
    }
  }
}
