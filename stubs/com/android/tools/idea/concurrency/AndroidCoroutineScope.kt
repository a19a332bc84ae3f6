// Stand-in for the Android IDE host: a coroutine scope bound to a Disposable, and the IDE's dispatchers.
package com.android.tools.idea.concurrency

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

fun AndroidCoroutineScope(disposable: Disposable): CoroutineScope {
  val scope = CoroutineScope(SupervisorJob() + AndroidDispatchers.workerThread)
  Disposer.register(disposable, object : Disposable {
    override fun dispose() = scope.cancel()
  })
  return scope
}

object AndroidDispatchers {
  val workerThread: CoroutineContext get() = Dispatchers.Default
  val uiThread: CoroutineContext get() = Dispatchers.Main
}
