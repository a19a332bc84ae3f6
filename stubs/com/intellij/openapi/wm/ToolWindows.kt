// Stand-in for the host IDE (IntelliJ Platform): tool windows.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.content.ContentManager

interface ToolWindowFactory {
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

class ToolWindow(val id: String, project: Project) {
  val contentManager = ContentManager(Disposer.newDisposable().also { Disposer.register(project, it) })
}
