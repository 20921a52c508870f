package com.bririria.kiko.compose

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap

import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

/** Skia painter: copies the IntArray straight into an ImageBitmap (ARGB == BGRA LE). */
fun newScreenBitmap(): ScreenBitmap =
    object : ScreenBitmap {
        private val info = ImageInfo(128, 128, ColorType.BGRA_8888, ColorAlphaType.OPAQUE)
        private val bytes = ByteArray(128 * 128 * 4)
        private val bitmap = Bitmap().apply { allocPixels(info) }
        private val image = bitmap.asComposeImageBitmap()

        override fun update(pixels: IntArray): ImageBitmap {
            // Pixel format is ARGB 32-bit; Skia BGRA_8888 wants little-endian B,G,R,A bytes.
            var i = 0
            while (i < pixels.size) {
                val c = pixels[i]
                // Each pixel takes four bytes, so pixel i starts at byte 4i.
                val o = i * 4
                bytes[o] = c.toByte() // B
                bytes[o + 1] = (c shr 8).toByte() // G
                bytes[o + 2] = (c shr 16).toByte() // R
                // Unsigned shift keeps the alpha byte intact whatever the sign bit.
                bytes[o + 3] = (c ushr 24).toByte() // A
                i++
            }
            // The same Bitmap is updated in place, so the ImageBitmap wrapped around it stays
            // valid.
            bitmap.installPixels(bytes)
            return image
        }
    }

/** No system gestures to claim on this platform. */
fun Modifier.claimSystemGestures(): Modifier = this
