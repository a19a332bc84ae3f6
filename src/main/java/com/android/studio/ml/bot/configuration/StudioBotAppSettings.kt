package com.android.studio.ml.bot.configuration

import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.project.Project

/** Application-wide chat settings; per-project consent lives in [StudioBotProjectSettings]. */
class StudioBotAppSettings

/** Whether the user allowed sharing this project's context with the model. */
fun StudioBotAppSettings.isContextSharingEnabled(project: Project): Boolean = StudioBot.getInstance().isContextAllowed(project)

interface StudioBotProjectSettings {
  var projectContextSharing: StudioBotProjectSettingsImpl.ProjectContextSharing
}
