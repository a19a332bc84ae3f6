package com.android.studio.ml.bot

import com.android.tools.idea.flags.Flag

/** Feature switches of the chat, read at start from system properties `studio.flag.<name>`; tests may flip them. */
object StudioBotFlags {
  var isComposeToolWindowUiEnabled: Boolean = flag("studiobot_compose_tool_window_ui_enabled", true)
  var isContextAttachmentEnabled: Boolean = flag("studiobot_context_attachment_enabled", true)
  var isHallucinationDetectorEnabled: Boolean = flag("studiobot_hallucination_detector_enabled", false)

  private fun flag(name: String, default: Boolean) = Flag(name, default).get()
}
