package com.android.studio.ml.bot.configuration

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.diagnostic.thisLogger

@State(
  name = "StudioBotProjectSettings",
  storages = [Storage(value = "studiobot.xml")],
)
class StudioBotProjectSettingsImpl :
  SimplePersistentStateComponent<StudioBotProjectSettingsImpl.State>(State()),
  StudioBotProjectSettings {
  /**
   * User consent to share project context.
   *
   * @property Unknown No choice has been recorded; this is the default.
   * @property OptedIn User has allowed us to send context information.
   * @property OptedOut User has not allowed us to send context information.
   */
  enum class ProjectContextSharing {
    Unknown,
    OptedIn,
    OptedOut,
  }

  class State : BaseState() {
    // Which sharing option in the data sharing settings was adopted by the user
    var shareContext by enum(ProjectContextSharing.Unknown)
  }

  override var projectContextSharing: ProjectContextSharing
    get() = state.shareContext
    set(value) {
      thisLogger().info("shareContext being set to $value")
      // The state is written before listeners are notified, so a listener that reads
      // projectContextSharing sees the new value.
      state.shareContext = value
      StudioBotSettingsNotificationService.getInstance().notifySettingsUpdated()
    }
}
