/*
 * Unchecked exception whose message lists the given files blocked by aiexclude.
 */
package com.android.tools.idea.studiobot

import com.intellij.openapi.vfs.VirtualFile

class AiExcludeException(problemFiles: Collection<VirtualFile>) :
  RuntimeException("One or more files are blocked by aiexclude: $problemFiles")
