// Stand-in for the host IDE (IntelliJ Platform): background tasks.
package com.intellij.openapi.progress

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import javax.swing.SwingUtilities
import kotlin.concurrent.thread

interface ProgressIndicator {
  var text: String?
}

abstract class Task(project: Project?, val title: String) {
  abstract fun run(indicator: ProgressIndicator)
  open fun onSuccess() = Unit
  open fun onThrowable(error: Throwable) = Logger.getInstance(javaClass).error("Task '$title' failed", error)

  abstract class Backgroundable(project: Project?, title: String) : Task(project, title)
}

object ProgressManager {
  @JvmStatic fun getInstance() = this

  // Returns at once; callbacks run on the UI thread.
  fun runProcessWithProgressAsynchronously(task: Task.Backgroundable, indicator: ProgressIndicator) {
    thread(isDaemon = true) {
      val result = runCatching { task.run(indicator) }
      SwingUtilities.invokeLater { result.fold({ task.onSuccess() }, task::onThrowable) }
    }
  }
}
