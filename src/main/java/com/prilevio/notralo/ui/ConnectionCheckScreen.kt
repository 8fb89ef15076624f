/*
 * Stacks a weighted area holding one of two check views above a full-width toggle button. The
 * previews flag decides which view fills the area and what the toggle says.
 */
package com.prilevio.notralo.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.prilevio.notralo.data.repository.AuthRepository

/**
 * The connection check: FoundationScreen's API checks (run by FoundationViewModel through the
 * app's FoundationRepository), or VerificationScreen's safe previews of the blocking screens.
 */
@Composable
fun ConnectionCheckScreen(authRepository: AuthRepository, modifier: Modifier = Modifier) {
    // rememberSaveable keeps the chosen view across configuration changes; false starts on the API
    // checks.
    var previews by rememberSaveable { mutableStateOf(false) }
    Column(modifier.fillMaxSize()) {
        // weight(1f) gives the view all the height the button leaves, so the toggle stays visible
        // at the bottom.
        Box(Modifier.weight(1f)) { if (previews) VerificationScreen() else FoundationScreen() }
        TextButton(onClick = { previews = !previews }, modifier = Modifier.fillMaxWidth()) {
            Text(if (previews) "Show API checks" else "Show safe previews")
        }
    }
}
