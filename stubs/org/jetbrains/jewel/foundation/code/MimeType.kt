// Stand-in for Jewel: a code block's MIME type, e.g. "text/kotlin".
package org.jetbrains.jewel.foundation.code

@JvmInline
value class MimeType(val displayName: String) {
  override fun toString() = displayName
}
