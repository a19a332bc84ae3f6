// Stand-in for the host IDE (IntelliJ Platform): disposal tree, text ranges.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val parents = IdentityHashMap<Disposable, Disposable>()
  private val disposed = Collections.newSetFromMap(WeakHashMap<Disposable, Boolean>())

  @JvmStatic fun register(parent: Disposable, child: Disposable) {
    val late = synchronized(this) {
      (parent in disposed).also { if (!it) { children.getOrPut(parent) { mutableListOf() } += child; parents[child] = parent } }
    }
    // A child registered under a disposed parent is disposed at once; IntelliJ throws instead.
    if (late) dispose(child)
  }

  @JvmStatic fun dispose(d: Disposable) {
    val kids = synchronized(this) {
      if (!disposed.add(d)) return
      parents.remove(d)?.let { p -> children[p]?.removeIf { it === d } }
      children.remove(d)
    }
    kids?.asReversed()?.forEach(::dispose)
    try { d.dispose() } catch (e: Exception) { Logger.getInstance(Disposer::class.java).error("Failed to dispose $d", e) }
  }

  @JvmStatic fun newDisposable(): Disposable = object : Disposable { override fun dispose() = Unit }
}

/**
 * There is no check that start is at most end; IntelliJ's TextRange asserts it.
 */
data class TextRange(val startOffset: Int, val endOffset: Int) : java.io.Serializable {
  val length: Int get() = endOffset - startOffset

  companion object {
    @JvmField val EMPTY_RANGE = TextRange(0, 0)
  }
}
