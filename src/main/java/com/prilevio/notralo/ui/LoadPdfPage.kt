/*
 * Passes the file and page index straight to renderPdfPage, returning its result unchanged.
 */
package com.prilevio.notralo.ui

import java.io.File

internal fun loadPdfPage(target: File, index: Int): EvidencePage = renderPdfPage(target, index)
