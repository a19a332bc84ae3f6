// Stand-in for the host IDE (IntelliJ Platform): background tasks.
package com.intellij.openapi.progress

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlin.concurrent.thread

interface ProgressIndicator {
  var text: String?
}

abstract class Task(project: Project?, val title: String) {
  abstract fun run(indicator: ProgressIndicator)

  abstract class Backgroundable(project: Project?, title: String) : Task(project, title)
}

object ProgressManager {
  @JvmStatic fun getInstance() = this

  // Returns at once; a failure is logged.
  fun runProcessWithProgressAsynchronously(task: Task.Backgroundable, indicator: ProgressIndicator) {
    thread(isDaemon = true) {
      runCatching { task.run(indicator) }.onFailure { Logger.getInstance(task.javaClass).error("Task '${task.title}' failed", it) }
    }
  }
}
