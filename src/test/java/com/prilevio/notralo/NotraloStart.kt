package com.prilevio.notralo

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.prilevio.notralo.stub.StubBackend
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): the stub backend on a free local port, and MainActivity under
 * Robolectric pointed at it. It waits for the first screen past the status gate, saves it as
 * target/notralo-start.png and prints the texts it shows. Not a test: its name keeps it out of the
 * test run unless asked for with -Dtest=NotraloStart.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class NotraloStart {
    /**
     * This is an empty rule because ActivityScenario launches the activity, not setContent.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A node can carry several text entries, so they are flattened into one list.
     */
    private fun texts() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
        .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    @Test
    fun start() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(30_000) { texts().let { it.isNotEmpty() && "Starting Notralo" !in it } }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // This size comes from the decor view as laid out under the w411dp-h891dp
                // qualifiers. NATIVE graphics mode is what makes draw produce real pixels.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The path is relative to the working directory, and the target directory must
                // already exist. PNG is lossless, so the quality value 100 has no effect.
                File("target/notralo-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Notralo is running against the stub backend at ${System.getProperty("notralo.api.base.url")}")
            println("The first screen (saved as target/notralo-start.png) shows:")
            texts().forEach { println("  $it") }
        }
    }

    companion object {
        private lateinit var stub: StubBackend

        @BeforeClass
        @JvmStatic
        fun startStub() {
            stub = StubBackend()
            System.setProperty("notralo.api.base.url", stub.start())
        }

        @AfterClass
        @JvmStatic
        fun stopStub() = stub.shutdown()
    }
}
