// Stand-in for the host IDE (IntelliJ Platform): progress indicator.
package com.intellij.openapi.progress.util

import com.intellij.openapi.progress.ProgressIndicator

open class ProgressIndicatorBase : ProgressIndicator {
  @Volatile override var text: String? = null
}
