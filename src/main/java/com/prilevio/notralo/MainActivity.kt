/*
 * Hosts the app's Compose UI: on creation it marks the window secure, enables edge-to-edge
 * drawing, then shows NotraloApp inside a light Material 3 theme.
 */
package com.prilevio.notralo

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import com.prilevio.notralo.ui.NotraloApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps window content out of screenshots and non-secure displays, and it is
        // set before setContent so the first frame is covered.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE,
        )
        enableEdgeToEdge()
        setContent {
            MaterialTheme(colorScheme = lightColorScheme()) {
                NotraloApp()
            }
        }
    }
}
