// Stand-in for Jewel: Icon paints the key's colour as a small solid square.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.ui.icon.IconKey

@Composable
fun Icon(key: IconKey, contentDescription: String?, modifier: Modifier) {
  Box(
    modifier.size(16.dp).background(Color(key.color), RoundedCornerShape(2.dp))
      .semantics { contentDescription?.let { this.contentDescription = it } }
  )
}

/**
 * Empty here; Jewel's carries the button's enabled, hovered and pressed state.
 */
class IconButtonState
