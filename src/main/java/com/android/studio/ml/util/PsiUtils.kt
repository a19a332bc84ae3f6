package com.android.studio.ml.util

import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.annotations.RequiresReadLock

@RequiresReadLock
internal fun PsiFile.getIconInfoOrNull(): KeyedIcon? {
  // Flags 0 asks for the undecorated icon; a null icon gives null.
  return getIcon(0)?.toIconInfoOrNull(this::class.java)
}
