package com.android.studio.ml.bot

/** An action offered on a rendered response chunk. */
interface ChunkAction {
  val name: String
  fun run()
}
