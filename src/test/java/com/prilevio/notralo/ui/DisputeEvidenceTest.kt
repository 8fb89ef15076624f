/*
 * Runs the buyer's dispute evidence flow against the stub backend. An escrow is created, a dispute
 * is raised on it, and the lookup is taken again so it carries the dispute. One test drives
 * upload, open and remove through TransactionLifecycleScreen with a faked system picker, then
 * checks the stub's records and the local cache. The other uploads directly and makes the stub
 * refuse the download, checking the error text the screen shows.
 */
package com.prilevio.notralo.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.core.app.ActivityOptionsCompat
import com.prilevio.notralo.data.api.TransactionLookupData
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Test

class DisputeEvidenceTest : EscrowTest() {
    /** The buyer's escrow with an open dispute, seen again after it was raised. */
    private fun disputed(): TransactionLookupData {
        val id = escrow("buyer").transactionId
        runBlocking { repository.transactionAction(id, "raise_dispute", reason = "The concepts never arrived.") }
        return signIn("buyer")
    }

    /**
     * A small real PNG in the cache dir, so uploads carry valid image bytes under a .png name.
     */
    private fun png() = File(app.cacheDir, "receipt.png").apply {
        outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun uploadsOpensAndRemovesEvidence() {
        val lookup = disputed()
        val picked = Uri.fromFile(png())
        // The system picker answers with the PNG.
        val owner = object : ActivityResultRegistryOwner {
            // Every launch answers at once with the PNG's Uri, whatever the contract, so no picker
            // activity is started.
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(code, picked)
                }
            }
        }
        compose.setContent {
            // Providing this owner makes the screen's result launchers register here instead of on
            // an activity.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
                TransactionLifecycleScreen(repository, lookup, onSessionEnded = {})
            }
        }
        tap("Add evidence")
        waitFor("receipt.png")
        // Reads the stub's evidence rows for this transaction on each call, so it also sees the
        // removal.
        fun held() = stub.evidence().filter { it["transaction_id"].asString == lookup.transactionId }
        val evidence = held().single()
        assertEquals("image/png", evidence["mime_type"].asString)

        tap("Open")
        // The opened evidence shows a node described by the evidence id plus .png.
        compose.waitUntil(30_000) {
            compose.onAllNodesWithContentDescription("${evidence["id"].asString}.png").fetchSemanticsNodes().isNotEmpty()
        }

        tap("Remove")
        // With the dialog up there are two Remove nodes, so the click is aimed at the one inside
        // the dialog.
        compose.onNode(hasText("Remove") and hasAnyAncestor(isDialog())).performClick()
        waitFor("No evidence yet.")
        assertEquals(0, held().size)
        // Removal also deletes the cached download named after the evidence id.
        assertEquals(false, File(app.cacheDir, "phase7-evidence/${evidence["id"].asString}.png").exists())
    }

    @Test
    fun aRefusedDownloadShowsTheError() {
        val lookup = disputed()
        runBlocking {
            val part = MultipartBody.Part.createFormData("evidence", "receipt.png", png().readBytes().toRequestBody("image/png".toMediaType()))
            repository.uploadEvidence(lookup.transactionId, lookup.disputes[0].id, part)
        }
        show(signIn("buyer"))
        // Only the next download request fails, after the screen is already shown.
        stub.failNext("disputes/evidence/download.php", 403)
        tap("Open")
        waitFor("Unable to download this private evidence (HTTP 403).")
    }
}
