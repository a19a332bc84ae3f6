/*
 * Gives an image two states: still loading, or loaded with a painter and its raw bytes.
 * LoadingIndicator is centred placeholder text that fills the space it is given.
 */
package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter

sealed interface LoadablePainter {
  data class Loaded(val painter: Painter, val imageBytes: ByteArray) : LoadablePainter

  object Loading : LoadablePainter
}

@Composable
fun LoadingIndicator(modifier: Modifier) {
  Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { BasicText("Loading…") }
}
