package com.android.tools.idea.studiobot.mimetype

import com.android.tools.idea.studiobot.MimeType

// A code fence's language tag; null for plain text and binary types.
fun MimeType.markdownLanguageName(): String? = when {
  this == MimeType.JSON -> "json"
  this == MimeType.TEXT || !mimeType.startsWith("text/") -> null
  else -> mimeType.removePrefix("text/")
}
