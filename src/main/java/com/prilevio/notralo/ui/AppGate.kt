/*
 * Keeps the app's content behind a startup status check and draws the full-screen pages around it.
 * NotraloApp asks the server once when it first appears and stores the answer in a GateState. From
 * that state it shows one of these: a loading page, an error page with retry, a maintenance page,
 * a required-update page, or the app shell with an optional update dialog. A retry runs the same
 * load through the gate's coroutine scope, and FullStatusScreen is the shared layout for every
 * page. VerificationScreen reuses that layout to preview three of the pages from local state, with
 * no network call.
 */
package com.prilevio.notralo.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prilevio.notralo.BuildConfig
import com.prilevio.notralo.data.api.NetworkModule
import com.prilevio.notralo.ui.theme.NotraloNavy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun NotraloApp() {
    // The client is built once and kept across recompositions, so each redraw does not create a
    // new one.
    val api = remember { NetworkModule.createApi() }
    // Only load() writes this state, and it starts at Loading so the first frame shows the loading
    // page.
    var gate by remember { mutableStateOf<GateState>(GateState.Loading) }
    // A saveable flag survives recreation such as rotation, so a dismissed optional-update dialog
    // stays dismissed.
    var optionalUpdateDismissed by rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Shows the loading screen, then replaces it with the status check result.
    suspend fun load() {
        // On a retry this swaps the error page back to the loading page while the request runs.
        gate = GateState.Loading
        gate = try {
            // The client reports its build number and API version; the server decides from
            // them whether an update is required or available.
            val response = api.appStatus(BuildConfig.VERSION_CODE, BuildConfig.API_VERSION)
            val status = response.data
            // Both checks must pass, so a response marked ok but carrying no data still ends up as
            // an Error.
            if (response.ok && status != null) {
                GateState.Ready(status)
            } else {
                // With no server error text and no request ID, the message ends in "Request ID:
                // unavailable".
                GateState.Error(response.error ?: "Notralo could not start. Request ID: ${response.requestId ?: "unavailable"}")
            }
        } catch (_: Exception) {
            // Any thrown exception, not only a network failure, produces this same fixed message.
            GateState.Error("Check your internet connection and try again.")
        }
    }

    // The Unit key runs the load once when the gate enters composition, not on each recomposition.
    LaunchedEffect(Unit) {
        load()
    }

    // Copying the delegated state into a local value lets the branches below smart-cast it to
    // Error or Ready.
    when (val current = gate) {
        GateState.Loading -> FullStatusScreen(
            title = "Starting Notralo",
            message = "Checking service availability…"
        )
        is GateState.Error -> RetryGateScreen(
            title = "Connection problem",
            message = current.message,
            scope = scope,
            retry = { load() }
        )
        is GateState.Ready -> {
            val status = current.status
            when {
                // Maintenance is checked first, so a status that is both under maintenance and
                // requiring an update shows the maintenance page.
                !status.serviceAvailable || status.maintenance.active -> FullStatusScreen(
                    title = "Notralo is under maintenance",
                    message = status.maintenance.message ?: "Service will return shortly. Please try again later."
                )
                // A required update blocks the shell entirely, while an available one only adds
                // the dismissible dialog below.
                status.version.updateRequired -> UpdateRequiredScreen(status.version.storeUrl)
                else -> {
                    NotraloAppShell()
                    // The shell stays composed under the dialog, and both the outside tap and the
                    // Later button set the same flag.
                    if (status.version.updateAvailable && !optionalUpdateDismissed) {
                        AlertDialog(
                            onDismissRequest = { optionalUpdateDismissed = true },
                            title = { Text("Update available") },
                            text = {
                                Text("A newer Notralo version (${status.version.latestName}) is available. You may continue using this version.")
                            },
                            confirmButton = {
                                TextButton(onClick = { optionalUpdateDismissed = true }) { Text("Later") }
                            }
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun UpdateRequiredScreen(storeUrl: String?) {
    val context = LocalContext.current
    // A null or blank URL leaves both the label and the action null, so the page shows no button.
    FullStatusScreen(
        title = "Update required",
        message = "Install the latest Notralo version before continuing.",
        actionLabel = if (storeUrl.isNullOrBlank()) null else "Open update page",
        onAction = if (storeUrl.isNullOrBlank()) null else {
            {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)))
            }
        }
    )
}

@Composable
private fun RetryGateScreen(title: String, message: String, scope: CoroutineScope, retry: suspend () -> Unit) {
    // The scope is the gate's: a retry first swaps this screen for the loading screen, which would
    // cancel a scope tied to this screen.
    FullStatusScreen(title, message, "Retry") {
        scope.launch { retry() }
    }
}

/**
 * Gives every gate and preview page the same centred layout. The button appears only when a label
 * and an action are both given.
 */
@Composable
fun FullStatusScreen(
    title: String,
    message: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Surface(
            shape = RoundedCornerShape(50),
            color = Color(0xFFFFE5A3)
        ) {}
        Spacer(modifier = Modifier.height(22.dp))
        Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = NotraloNavy)
        Spacer(modifier = Modifier.height(10.dp))
        Text(message, style = MaterialTheme.typography.bodyLarge)
        // Passing only one of the two draws no button rather than a button without a label or
        // handler.
        if (actionLabel != null && onAction != null) {
            Spacer(modifier = Modifier.height(20.dp))
            Button(onClick = onAction, colors = ButtonDefaults.buttonColors(containerColor = NotraloNavy)) {
                Text(actionLabel)
            }
        }
    }
}


@Composable
fun VerificationScreen(modifier: Modifier = Modifier) {
    // Null shows the verification list, and any other value replaces the whole screen with that
    // preview page.
    var preview by remember { mutableStateOf<String?>(null) }
    val current = preview
    if (current != null) {
        // Any key other than "maintenance" or "update", such as "error", falls through to the
        // general error wording.
        val title = when (current) {
            "maintenance" -> "Notralo is under maintenance"
            "update" -> "Update required"
            else -> "Something went wrong"
        }
        val body = when (current) {
            "maintenance" -> "This safe preview confirms maintenance can block the app."
            "update" -> "This safe preview confirms a required update can block the app."
            else -> "This safe preview confirms a general error is explained clearly."
        }
        // The page's only button clears the key, which brings back the verification list on the
        // next recomposition.
        FullStatusScreen(title, body, "Return to verification") { preview = null }
        // Returning here keeps the verification list from being drawn beneath the preview page.
        return
    }

    Column(
        modifier = modifier.fillMaxSize().statusBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text("Phase 2 verification", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = NotraloNavy)
        Text("Installed build: 12.1.6-support-master-fix", style = MaterialTheme.typography.bodySmall)
        Text("Safe previews do not change server settings, accounts, transactions or payments.")
        // These buttons only set local state, so a preview changes nothing outside this screen.
        Button(onClick = { preview = "maintenance" }, modifier = Modifier.fillMaxWidth()) {
            Text("Preview maintenance screen")
        }
        Button(onClick = { preview = "update" }, modifier = Modifier.fillMaxWidth()) {
            Text("Preview required update screen")
        }
        OutlinedButton(onClick = { preview = "error" }, modifier = Modifier.fillMaxWidth()) {
            Text("Preview friendly error screen")
        }
        // The card is plain text and has no action attached to it.
        Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFE8F5ED))) {
            Text(
                "For live production tests, only the maintenance switch in Admin settings changes the database setting; the updater gate is compiled into this build.",
                modifier = Modifier.padding(14.dp)
            )
        }
    }
}
