// Stand-in for the host IDE (IntelliJ Platform): threading annotations.
package com.intellij.util.concurrency.annotations

annotation class RequiresEdt

annotation class RequiresReadLock

annotation class RequiresBackgroundThread
