/*
 * Shows a scrolling status screen: a fixed navy header with the logo and tagline, then either a
 * loading spinner or the results of the API checks held in the view model's state.
 * FoundationScreen collects that state and recomposes whenever it changes. Loading shows a
 * progress indicator, while Complete is passed to ResultContent together with the view model's
 * retry function. ResultContent picks a green or red summary card from the ready flag, lists one
 * CheckCard per check, and offers a button that runs the checks again.
 */
package com.prilevio.notralo.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.prilevio.notralo.R
import com.prilevio.notralo.data.repository.FoundationCheck
import com.prilevio.notralo.ui.theme.NotraloBackground
import com.prilevio.notralo.ui.theme.NotraloNavy
import com.prilevio.notralo.ui.theme.NotraloOrange

/**
 * The default viewModel() call returns the view model scoped to the nearest ViewModelStoreOwner,
 * so the same instance is kept across recompositions and configuration changes. A caller can also
 * pass one in.
 */
@Composable
fun FoundationScreen(viewModel: FoundationViewModel = viewModel()) {
    // collectAsState with no initial value requires a StateFlow. Reading the delegated value here
    // makes this composable recompose each time the flow emits.
    val state by viewModel.state.collectAsState()
    Column(
        Modifier
            .fillMaxSize()
            .background(NotraloBackground)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            Modifier.fillMaxWidth().background(NotraloNavy).padding(start = 24.dp, top = 52.dp, end = 24.dp, bottom = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.notralo_logo),
                contentDescription = "Notralo logo",
                modifier = Modifier.size(112.dp),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.height(12.dp))
            Text("Secure transactions. Protected people.", color = Color.White, fontWeight = FontWeight.SemiBold)
            Text("Phase 2 brand foundation", color = Color(0xFFD7E7F5))
        }
        // Binding the state to s reads the delegated property once. That lets the is-check
        // smart-cast s to Complete, which a delegated property cannot be directly.
        when (val s = state) {
            FoundationUiState.Loading -> Box(
                Modifier.fillMaxWidth().padding(64.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = NotraloOrange)
                    Spacer(Modifier.height(16.dp))
                    Text("Checking the Notralo API…")
                }
            }
            is FoundationUiState.Complete -> ResultContent(s, viewModel::retry)
        }
    }
}

@Composable
private fun ResultContent(state: FoundationUiState.Complete, retry: () -> Unit) {
    Column(
        Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Card(
            colors = CardDefaults.cardColors(
                containerColor = if (state.ready) Color(0xFFE8F5ED) else Color(0xFFFFEDEC),
            ),
        ) {
            Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.Start) {
                Text(
                    if (state.ready) "Brand foundation ready" else "Connection needs attention",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    if (state.ready) "Notralo branding is installed and all ${state.checks.size} API checks passed." else "Review the failed item, then tap Retry.",
                )
            }
        }
        // Cards appear in list order, one per check, and an empty list renders no cards. The loop
        // is not keyed, so items are matched by position when the list changes.
        state.checks.forEach { CheckCard(it) }
        Button(
            onClick = retry,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            colors = ButtonDefaults.buttonColors(containerColor = NotraloNavy),
        ) { Text("Retry check") }
        Text(
            "No payment, transaction or account data is changed by this screen.",
            color = Color.Gray,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun CheckCard(check: FoundationCheck) {
    Surface(shape = RoundedCornerShape(14.dp), color = Color.White, tonalElevation = 1.dp) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // A corner size of 50 percent rounds the ends fully, giving a pill shape whatever the
            // width of the label. Only check.passed chooses between green PASS and red FAIL.
            Surface(shape = RoundedCornerShape(50), color = if (check.passed) Color(0xFF178A4A) else Color(0xFFC62828)) {
                Text(if (check.passed) "PASS" else "FAIL", Modifier.padding(horizontal = 10.dp, vertical = 5.dp), color = Color.White, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(14.dp))
            Column {
                Text(check.name, fontWeight = FontWeight.Bold)
                // The detail text sits beneath the bold name in a muted colour, and the Column
                // lets long details wrap beside the badge.
                Text(check.detail, color = Color(0xFF586574), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
