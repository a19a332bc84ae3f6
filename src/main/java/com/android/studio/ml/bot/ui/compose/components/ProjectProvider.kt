/*
 * Exposes a Project through an interface; wrap builds a fixed instance around a given project.
 */
package com.android.studio.ml.bot.ui.compose.components

import com.intellij.openapi.project.Project

interface ProjectProvider {
  val project: Project

  companion object {
    fun wrap(p: Project): ProjectProvider = object : ProjectProvider {
      override val project = p
    }
  }
}
