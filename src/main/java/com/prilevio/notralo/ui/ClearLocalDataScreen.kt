/*
 * Lets the user wipe this device's stored session in two steps. The red button only opens a
 * confirmation dialog, and only the dialog's Clear button calls the repository's clearLocalData
 * and then onCleared. The confirming flag links the two steps; dismissing or cancelling the dialog
 * resets it without touching any data.
 */
package com.prilevio.notralo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prilevio.notralo.R
import com.prilevio.notralo.data.repository.AuthRepository
import com.prilevio.notralo.ui.theme.NotraloNavy

@Composable
fun ClearLocalDataScreen(repository: AuthRepository, modifier: Modifier = Modifier, onCleared: () -> Unit) {
    // Held with remember, not rememberSaveable, so an open dialog does not come back after the
    // screen is recreated, for example on rotation.
    var confirming by remember { mutableStateOf(false) }

    // Clearing signs out on this device only; nothing is sent to the server.
    if (confirming) {
        // The title reuses the screen's string resource with a question mark appended, so it
        // matches the heading and the button.
        AlertDialog(
            onDismissRequest = { confirming = false },
            title = { Text(stringResource(R.string.clear_local_data) + "?") },
            text = { Text("You will be signed out on this device.") },
            confirmButton = {
                TextButton(onClick = {
                    confirming = false
                    repository.clearLocalData()
                    onCleared()
                }) { Text("Clear") }
            },
            dismissButton = { TextButton(onClick = { confirming = false }) { Text("Cancel") } },
        )
    }

    Column(
        modifier = modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(stringResource(R.string.clear_local_data), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = NotraloNavy)
        Text(stringResource(R.string.clear_local_data_explanation))
        // The theme's error colour marks the action as destructive; the click only sets
        // confirming, so nothing is cleared until the dialog is confirmed.
        Button(
            onClick = { confirming = true },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
        ) { Text(stringResource(R.string.clear_local_data)) }
    }
}
