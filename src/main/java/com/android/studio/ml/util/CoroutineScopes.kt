/*
 * Hands out coroutine scopes tied to IDE lifetimes. Application and project scopes come from
 * registered services, while createCoroutineScope builds a scope whose supervisor job is cancelled
 * when the receiving Disposable is disposed.
 */
package com.android.studio.ml.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** Returns the application-level [CoroutineScope] service. */
internal fun getApplicationScope(): CoroutineScope {
  return ApplicationManager.getApplication().service<ApplicationCoroutineScope>()
}

/** Returns the project-level [CoroutineScope] service. */
internal fun Project.getSafeCoroutineScope(): CoroutineScope {
  return service<ProjectCoroutineScope>()
}

/**
 * Creates a [CoroutineScope] that will be cancelled when the parent [Disposable] is disposed.
 */
internal fun Disposable.createCoroutineScope(
  dispatcher: CoroutineDispatcher = Dispatchers.Default,
  extraContext: CoroutineContext = EmptyCoroutineContext,
): CoroutineScope {
  // A SupervisorJob keeps a failing child from cancelling its siblings or the scope itself.
  val job = SupervisorJob()
  val scopeDisposable = Disposable { job.cancel("Disposing") }
  // Registering under the receiver ties cancellation to its disposal; without this, the job is
  // never cancelled here.
  Disposer.register(this, scopeDisposable)
  // Later elements win on key clashes, so a Job in extraContext would replace the supervisor job.
  return CoroutineScope(job + dispatcher + extraContext)
}
