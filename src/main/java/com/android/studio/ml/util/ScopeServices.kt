package com.android.studio.ml.util

import com.intellij.openapi.Disposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

/** The application-level scope service. */
val applicationScope: CoroutineScope
  get() = getApplicationScope()

/** A scope service whose coroutines are cancelled when the service is disposed. */
abstract class DisposableCoroutineScope : CoroutineScope, Disposable {
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Default

  override fun dispose() {
    coroutineContext.cancel()
  }
}

class ApplicationCoroutineScope : DisposableCoroutineScope()

class ProjectCoroutineScope : DisposableCoroutineScope()
