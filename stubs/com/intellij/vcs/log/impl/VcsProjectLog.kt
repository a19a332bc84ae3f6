// Stand-in for the host IDE (IntelliJ Platform): VCS log read from .git.
package com.intellij.vcs.log.impl

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.vcs.log.data.VcsLogData
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class VcsProjectLog(project: Project) {
  private val log = lazy {
    val root = ProjectUtil.guessProjectDir(project)
    // Reads just .git/HEAD of the guessed project directory; IntelliJ's log spans all VCS roots.
    root?.toNioPath()?.resolve(".git/HEAD")?.takeIf(Files::isRegularFile)?.let { VcsLogData(root, Files.readString(it).trim().removePrefix("ref: ")) }
  }

  // Null until ready, and without .git.
  val dataManager get() = if (log.isInitialized()) log.value else null

  companion object {
    @JvmStatic fun getInstance(project: Project): VcsProjectLog = project.service()

    suspend fun waitWhenLogIsReady(project: Project) {
      withContext(Dispatchers.IO) { getInstance(project).log.value }
    }
  }
}
