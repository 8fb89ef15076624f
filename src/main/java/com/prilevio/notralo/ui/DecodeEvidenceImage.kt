/*
 * Decodes the file at target's absolute path into a Bitmap, or null when undecodable.
 */
package com.prilevio.notralo.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

internal fun decodeEvidenceImage(target: File): Bitmap? {
    return BitmapFactory.decodeFile(target.absolutePath)
}
