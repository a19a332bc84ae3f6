/*
 * Holds a shared composable icon for a remove-context button: a 16 dp close icon whose accessible
 * description comes from the message bundle.
 */
package com.android.studio.ml.bot.ui.compose.timeline.context

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButtonState
import org.jetbrains.jewel.ui.icons.AllIconsKeys

object ContextDrawerIcons {
  /**
   * Typed as a BoxScope extension taking IconButtonState so it fits icon button content, but the
   * state is never read, so the icon looks the same in every button state.
   */
  val RemoveContext: @Composable BoxScope.(IconButtonState) -> Unit = {
    Icon(
      key = AllIconsKeys.Actions.Close,
      contentDescription = SmlBundle.message("sml.studiobot.timeline.context.remove"),
      modifier = Modifier.size(16.dp)
    )
  }
}
