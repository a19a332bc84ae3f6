// Stand-in for the host IDE (IntelliJ Platform): notifications.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

enum class NotificationType { ERROR }

class Notification(val groupId: String, val content: String, val type: NotificationType) {
  val actions = mutableListOf<AnAction>()

  fun addAction(action: AnAction) = apply { actions += action }

  override fun toString() = "$type: $content" + actions.joinToString("") { "  [${it.templatePresentation.text}]" }

  /**
   * Records the notification in Notifications.shown and logs it, ignoring project; IntelliJ shows
   * a balloon instead.
   */
  fun notify(project: Project?) {
    Notifications.shown += this
    Logger.getInstance(Notification::class.java).info("$type $groupId: $content")
  }
}

object Notifications {
  val shown = CopyOnWriteArrayList<Notification>()
}
