package com.android.studio.ml.util

import java.awt.image.BufferedImage
import javax.swing.Icon

/** An icon the Compose UI can show: a key and the ARGB colour painted as a small square. */
data class KeyedIcon(val key: String, val color: Long)

/** Keys the icon by its class; null if it has no size. */
fun Icon.toIconInfoOrNull(iconClass: Class<*>): KeyedIcon? {
  if (iconWidth <= 0 || iconHeight <= 0) return null
  val image = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)
  val graphics = image.createGraphics()
  val painted = try {
    graphics.scale(1.0 / iconWidth, 1.0 / iconHeight)
    paintIcon(null, graphics, 0, 0)
    image.getRGB(0, 0).toLong() and 0xFFFFFFFFL
  } catch (e: Exception) {
    0L
  } finally {
    graphics.dispose()
  }
  // A transparent sample gives no colour: derive an opaque one from the icon's hash instead.
  val color = if (painted ushr 24 != 0L) painted else 0xFF000000L or (hashCode().toLong() and 0xFFFFFFL)
  return KeyedIcon("${iconClass.name}/${this::class.java.name}", color)
}
