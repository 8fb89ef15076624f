package com.prilevio.notralo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prilevio.notralo.R
import com.prilevio.notralo.data.api.PrivacyRequestItem
import com.prilevio.notralo.data.api.PrivacyRequestsData
import com.prilevio.notralo.data.repository.AuthRepository
import com.prilevio.notralo.ui.theme.NotraloBackground
import com.prilevio.notralo.ui.theme.NotraloNavy
import kotlinx.coroutines.launch

// The request types the privacy explanation offers: a copy of the data, a correction, a deletion.
private val privacyRequestTypes = listOf("access" to "Copy of my data", "correction" to "Correction", "deletion" to "Deletion")

@Composable
fun PrivacyRequestsScreen(repository: AuthRepository, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    var data by remember { mutableStateOf<PrivacyRequestsData?>(null) }
    var type by remember { mutableStateOf(privacyRequestTypes.first().first) }
    var details by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }

    suspend fun reload() {
        runCatching { repository.privacyRequests() }
            .onSuccess { data = it }
            .onFailure { notice = it.message ?: "Your privacy requests could not be loaded." }
    }
    LaunchedEffect(repository) { reload() }

    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Column(Modifier.padding(top = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.privacy_requests), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = NotraloNavy)
                Text(stringResource(R.string.privacy_explanation), style = MaterialTheme.typography.bodyMedium)
            }
        }
        // What a deletion keeps: the server's protection notes.
        data?.protection?.let { protection ->
            item {
                Card(colors = CardDefaults.cardColors(containerColor = NotraloBackground)) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        if (protection.financialRecordsPreserved) Text("Financial records are preserved.")
                        if (protection.activeTransactionProtection) Text("Active transactions are completed first.")
                        if (protection.walletBalanceProtection) Text("Wallet balances must be withdrawn first.")
                        Text("Deletion method: ${protection.deletionMethod}", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    privacyRequestTypes.forEach { (value, label) ->
                        FilterChip(selected = type == value, onClick = { type = value }, label = { Text(label) })
                    }
                }
                OutlinedTextField(
                    value = details,
                    onValueChange = { details = it },
                    label = { Text("Details (optional)") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2,
                )
                Button(
                    onClick = {
                        scope.launch {
                            busy = true
                            notice = null
                            runCatching { repository.submitPrivacyRequest(type, details) }
                                .onSuccess {
                                    details = ""
                                    notice = "Request ${it.requestId} was submitted."
                                    reload()
                                }
                                .onFailure { notice = it.message ?: "Your request was not submitted." }
                            busy = false
                        }
                    },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = NotraloNavy),
                ) { Text(stringResource(R.string.submit_request)) }
                notice?.let { Text(it, color = NotraloNavy) }
            }
        }
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Your requests", fontWeight = FontWeight.Bold, color = NotraloNavy)
                TextButton(onClick = { scope.launch { reload() } }) { Text(stringResource(R.string.refresh)) }
            }
        }
        val requests = data?.requests.orEmpty()
        if (requests.isEmpty()) item { Text("No privacy requests yet.", style = MaterialTheme.typography.bodyMedium) }
        items(
            count = requests.size,
            key = ItemKey({ (this as PrivacyRequestItem).requestId }, requests),
            contentType = ItemContentType(NoContentType, requests),
        ) { index -> PrivacyRequestCard(requests[index]) }
    }
}

@Composable
private fun PrivacyRequestCard(request: PrivacyRequestItem) {
    Card(colors = CardDefaults.cardColors(containerColor = Color.White), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Text("${request.requestType.replaceFirstChar { it.uppercase() }} · ${request.status.replace('_', ' ')}", fontWeight = FontWeight.Bold, color = NotraloNavy)
            Text("${request.requestId} · requested ${request.requestedAt}", style = MaterialTheme.typography.bodySmall)
            request.details?.let { Text(it) }
            request.responseNote?.let { Text("Reply: $it", style = MaterialTheme.typography.bodySmall) }
        }
    }
}
