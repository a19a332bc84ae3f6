package com.android.studio.ml.bot.configuration

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** Application-wide chat settings; per-project consent lives in [StudioBotProjectSettings]. */
class StudioBotAppSettings

/** Whether the user allowed sharing this project's context with the model. */
fun StudioBotAppSettings.isContextSharingEnabled(project: Project): Boolean =
  project.service<StudioBotProjectSettings>().projectContextSharing ==
    StudioBotProjectSettingsImpl.ProjectContextSharing.OptedIn

interface StudioBotProjectSettings {
  var projectContextSharing: StudioBotProjectSettingsImpl.ProjectContextSharing
}
