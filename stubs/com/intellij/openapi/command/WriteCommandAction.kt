// Stand-in for the host IDE (IntelliJ Platform): write commands just run.
package com.intellij.openapi.command

import com.intellij.openapi.project.Project

object WriteCommandAction {
  @JvmStatic fun runWriteCommandAction(project: Project?, runnable: Runnable) = runnable.run()
}
