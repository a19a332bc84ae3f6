// Stand-in for the host IDE (IntelliJ Platform): disposables.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
