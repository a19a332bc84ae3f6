package com.android.studio.ml.bot

/** Feature switches of the chat; tests may flip them. */
object StudioBotFlags {
  var isComposeToolWindowUiEnabled: Boolean = true
  var isContextAttachmentEnabled: Boolean = true
  var isHallucinationDetectorEnabled: Boolean = false
}
