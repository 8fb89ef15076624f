package com.prilevio.notralo

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.prilevio.notralo.data.repository.AuthRepository
import com.prilevio.notralo.stub.StubBackend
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
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        // Rule order 0 runs before the compose rule at order 1. That way the host activity is
        // registered before createComposeRule launches it.
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    // A coroutine of a screen that resumes on another thread (a network answer) goes on on the
    // main looper, as on a device, so state is applied and recomposed on the main thread only.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createComposeRule(object : MainLooperTestDispatcher() {})

    /**
     * This is read on every access, not cached, because Robolectric creates a new application for
     * each test.
     */
    protected val app: NotraloApplication get() = ApplicationProvider.getApplicationContext()
    protected val repository: AuthRepository get() = app.authRepository
    protected val stub: StubBackend get() = backend

    companion object {
        private lateinit var backend: StubBackend

        @BeforeClass
        @JvmStatic
        fun startStub() {
            backend = StubBackend()
            // The property is set before the first test creates the application. The next class
            // that extends this base overwrites it with its own stub.
            System.setProperty("notralo.api.base.url", backend.start())
        }

        @AfterClass
        @JvmStatic
        fun stopStub() {
            // Shutting down after the class frees the stub's port.
            backend.shutdown()
        }
    }
}
