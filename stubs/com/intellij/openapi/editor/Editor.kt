// Stand-in for the host IDE (IntelliJ Platform): documents and editors.
package com.intellij.openapi.editor

import javax.swing.text.PlainDocument

// Kept in a Swing document that editor text areas share.
class Document internal constructor(text: String) {
  internal val swing = PlainDocument().apply { insertString(0, text, null) }
  val text: String get() = swing.getText(0, swing.length)
  val textLength get() = swing.length

  fun setText(text: String) = swing.replace(0, swing.length, text, null)
}

class CaretModel internal constructor(private val document: Document) {
  @Volatile var offset = 0
    set(value) { field = value.coerceIn(0, document.textLength) }

  fun moveToOffset(offset: Int) { this.offset = offset }
}

interface Editor {
  val caretModel: CaretModel
}
