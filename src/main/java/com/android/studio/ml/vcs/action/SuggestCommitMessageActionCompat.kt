package com.android.studio.ml.vcs.action

import com.intellij.openapi.project.Project
import com.intellij.vcs.log.data.VcsLogData
import com.intellij.vcs.log.impl.VcsProjectLog

/** Waits for the VCS log of the project to be ready and returns its [VcsLogData]. */
suspend fun getVcsProjectLogData(project: Project): VcsLogData? {
  // Suspends until the log is initialized; dataManager can still be null afterwards.
  VcsProjectLog.waitWhenLogIsReady(project)
  return VcsProjectLog.getInstance(project).dataManager
}
