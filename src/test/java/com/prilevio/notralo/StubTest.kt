package com.prilevio.notralo

import android.content.ComponentName
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.prilevio.notralo.data.repository.AuthRepository
import com.prilevio.notralo.stub.StubBackend
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Base of the job tests: a fresh stub backend for each test class, started before Robolectric
 * creates the application, so NotraloApplication's clients are pointed at it by the setting.
 */
@RunWith(RobolectricTestRunner::class)
abstract class StubTest {
    // The app's manifest declares no host activity for setContent, so the test registers one.
    // A state write off the main thread (a network answer resumes on OkHttp's thread) is applied
    // on the main looper, as Compose's own global snapshot manager does on a device; under
    // Robolectric that manager only runs in the first test of a JVM, as the looper is reset after.
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        private var writes: ObserverHandle? = null

        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            val main = Handler(Looper.getMainLooper())
            val posted = AtomicBoolean(false)
            writes = Snapshot.registerGlobalWriteObserver {
                if (posted.compareAndSet(false, true)) main.post { posted.set(false); Snapshot.sendApplyNotifications() }
            }
        }

        override fun after() {
            writes?.dispose()
        }
    }

    @get:Rule(order = 1)
    val compose = createComposeRule()

    protected val app: NotraloApplication get() = ApplicationProvider.getApplicationContext()
    protected val repository: AuthRepository get() = app.authRepository
    protected val stub: StubBackend get() = backend

    companion object {
        private lateinit var backend: StubBackend

        @BeforeClass
        @JvmStatic
        fun startStub() {
            backend = StubBackend()
            System.setProperty("notralo.api.base.url", backend.start())
        }

        @AfterClass
        @JvmStatic
        fun stopStub() {
            backend.shutdown()
        }
    }
}
