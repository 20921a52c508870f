package com.bririria.kiko.compose

import androidx.compose.ui.graphics.ImageBitmap

/** Holds a reusable ARGB8888 ImageBitmap so we don't reallocate every frame. */
interface ScreenBitmap {
    /**
     * Returns an ImageBitmap showing the given 128x128 pixels; it may be the same object every
     * time.
     */
    fun update(pixels: IntArray): ImageBitmap
}
