/*
 * Checks the per-project context-sharing consent end to end. Setting it must fire the app-level
 * settings notification to both listener callbacks and flow collectors. It must also make
 * StudioBot report context as allowed and write .idea/studiobot.xml. The stored value must survive
 * reopening the project from disk.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.TestHost
import com.android.studio.ml.bot.configuration.StudioBotProjectSettingsImpl.ProjectContextSharing.OptedIn
import com.android.studio.ml.bot.configuration.StudioBotProjectSettingsImpl.ProjectContextSharing.OptedOut
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.components.service
import com.intellij.openapi.project.ProjectManager
import java.io.File
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.first
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class StudioBotProjectSettingsImplTest {
  @Test
  fun `consent is stored, reloaded and notified`() = runBlocking {
    val project = TestHost.project()
    val settings = project.service<StudioBotProjectSettings>()
    val notifications = StudioBotSettingsNotificationService.getInstance()
    val seen = mutableListOf<Any>()
    // The listener records the setting as it reads at notification time, so seen shows the value
    // that was delivered.
    notifications.addListener(null) { seen += settings.projectContextSharing }
    // The flow collector completes on the first notification, proving flow subscribers are told as
    // well as listeners.
    val flow = async(start = CoroutineStart.UNDISPATCHED) { notifications.notificationsFlow(null).first() }
    yield() // lets the flow register its listener
    assertFalse(StudioBot.getInstance().isContextAllowed(project))

    settings.projectContextSharing = OptedIn
    flow.await()
    assertEquals(listOf(OptedIn), seen)
    assertTrue(service<StudioBotAppSettings>().isContextSharingEnabled(project))
    assertTrue(StudioBot.getInstance().isContextAllowed(project))
    // The consent is persisted in the project's .idea/studiobot.xml.
    assertTrue(File(project.basePath, ".idea/studiobot.xml").isFile)

    // Reloading from the base path reads the stored consent back, so context is allowed in the new
    // project instance.
    val reopened = ProjectManager.getInstance().loadAndOpenProject(project.basePath!!)!!
    assertTrue(StudioBot.getInstance().isContextAllowed(reopened))
    reopened.service<StudioBotProjectSettings>().projectContextSharing = OptedOut
    assertFalse(service<StudioBotAppSettings>().isContextSharingEnabled(reopened))
    // Exactly two notifications: the opt-in, and the opt-out made on the reopened project.
    assertEquals(2, seen.size)
  }
}
