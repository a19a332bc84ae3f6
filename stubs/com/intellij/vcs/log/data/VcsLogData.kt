// Stand-in for the host IDE (IntelliJ Platform): VCS log data.
package com.intellij.vcs.log.data

import com.intellij.openapi.vfs.VirtualFile

// head: HEAD's ref (refs/heads/main) or commit hash.
class VcsLogData(val root: VirtualFile, val head: String)
