package com.prilevio.notralo.ui

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult

internal class EvidenceBitmapDisposer(
    private val activePage: Bitmap?,
    private val activeImage: Bitmap?
) : DisposableEffectResult {
    /**
     * Recycles only bitmaps not already recycled, so a repeated dispose is harmless.
     */
    override fun dispose() {
        activePage?.takeIf { !it.isRecycled }?.recycle()
        // The image may be the same bitmap as the page; don't recycle it twice.
        activeImage?.takeIf { it !== activePage && !it.isRecycled }?.recycle()
    }
}
