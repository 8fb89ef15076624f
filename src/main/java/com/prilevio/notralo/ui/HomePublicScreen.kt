/*
 * Builds the public start page as one lazy list: a branded header, a start button, quick-action
 * cards that pass an AccessLaunchTarget to onChecks, a search box whose results load only on
 * request, and a link to the connection check. The screen leaves only through its three callbacks.
 * Its only network use is the tokenless client's home search, whose state is kept in results.
 */
package com.prilevio.notralo.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prilevio.notralo.R
import com.prilevio.notralo.data.api.HomeSearchData
import com.prilevio.notralo.data.api.NetworkModule
import com.prilevio.notralo.ui.theme.NotraloBackground
import com.prilevio.notralo.ui.theme.NotraloNavy
import com.prilevio.notralo.ui.theme.NotraloOrange
import kotlinx.coroutines.launch

/**
 * Each shortcut opens the Access tab already in its mode; the order here is the order on screen.
 */
private val quickActions = listOf(
    QuickAction("M", "Master Code sign-in", AccessLaunchTarget.MASTER, "\uD83D\uDD10", Color(0xFFE8EEF7), NotraloNavy),
    QuickAction("T", "Open a transaction", AccessLaunchTarget.TRANSACTION, "\u2192", Color(0xFFE7F5ED), Color(0xFF178A4A)),
    QuickAction("N", "Create a Master account", AccessLaunchTarget.REGISTER, "+", Color(0xFFFFF4D6), Color(0xFF8A6100)),
    QuickAction("R", "Recover a Master Code", AccessLaunchTarget.RECOVER_MASTER, "\u21BA", Color(0xFFEEF3FB), NotraloNavy),
    QuickAction("C", "Recover a transaction code", AccessLaunchTarget.RECOVER_TRANSACTION, "\u21BA", Color(0xFFEEF3FB), NotraloNavy),
)

/**
 * Each callback only reports the user's choice; this screen does no navigation itself.
 */
@Composable
fun HomePublicScreen(
    modifier: Modifier,
    onStartEscrow: () -> Unit,
    onChecks: (AccessLaunchTarget) -> Unit,
    onConnectionCheck: () -> Unit,
) {
    // Created once when the screen enters composition, with no token store, so searches go out
    // without a session.
    val api = remember { NetworkModule.createApi() }
    val scope = rememberCoroutineScope()
    // Saveable, so the typed text survives recreation; results uses plain remember, so it is lost
    // and must be searched again.
    var query by rememberSaveable { mutableStateOf("") }
    // Null until the first search, so nothing is listed before the user asks.
    var results by remember { mutableStateOf<PublicLoad<HomeSearchData>?>(null) }

    // The query is trimmed before sending: "  shoes " goes out as "shoes". The retry action reuses
    // whatever text the field holds at that moment.
    suspend fun search() {
        results = PublicLoad.Loading
        results = publicLoad { api.homeSearch(query.trim()) }
    }

    // The quick actions and any results are items of this same list, so the whole page scrolls as
    // one.
    LazyColumn(modifier = modifier.fillMaxSize().background(NotraloBackground)) {
        // Hero
        item {
            Column(
                modifier = Modifier.fillMaxWidth().background(NotraloNavy).padding(horizontal = 24.dp, vertical = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(
                    painter = painterResource(id = R.drawable.notralo_logo),
                    contentDescription = "Notralo logo",
                    modifier = Modifier.size(100.dp),
                    contentScale = ContentScale.Fit,
                )
                Spacer(Modifier.height(14.dp))
                Text("Buy and sell with confidence", color = Color.White, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text("Payment stays protected until delivery is confirmed.", color = Color(0xFFAEC6DE), style = MaterialTheme.typography.bodySmall)
            }
        }
        item {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(
                    onClick = onStartEscrow,
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = NotraloOrange, contentColor = NotraloNavy),
                ) { Text("Start Secure Purchase", fontWeight = FontWeight.Bold) }
                Text("Secure Access", color = NotraloNavy, fontWeight = FontWeight.Bold)
            }
        }
        // Keyed by target, so each AccessLaunchTarget may appear only once in quickActions; a lazy
        // list rejects duplicate keys at runtime.
        items(quickActions, key = { it.target }, contentType = NoContentType) { action ->
            Surface(
                onClick = { onChecks(action.target) },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp),
                shape = RoundedCornerShape(14.dp),
                color = Color.White,
                shadowElevation = 1.dp,
            ) {
                Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // RoundedCornerShape(50) means 50 percent corners, so the badge is drawn as a
                    // pill or a circle.
                    Surface(shape = RoundedCornerShape(50), color = action.badgeBg) {
                        Text(action.letter, Modifier.padding(horizontal = 12.dp, vertical = 6.dp), color = action.badgeFg, fontWeight = FontWeight.Bold)
                    }
                    Text(action.title, Modifier.weight(1f), color = NotraloNavy, fontWeight = FontWeight.SemiBold)
                    Text(action.icon, color = action.badgeFg)
                }
            }
        }
        // Home search asks the server for stores and products matching the text, both at once.
        item {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Find a store or product", color = NotraloNavy, fontWeight = FontWeight.Bold)
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = { Text("Search stores and products") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Disabled while the text is blank. Each click launches a new search without
                // cancelling an earlier one still running, so whichever finishes last sets
                // results.
                OutlinedButton(onClick = { scope.launch { search() } }, enabled = query.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text("Search") }
            }
        }
        // Nothing renders here until results is non-null, that is, after the first search.
        results?.let { load ->
            publicLoadItems(load, retry = { scope.launch { search() } }) { found ->
                if (found.stores.isEmpty() && found.products.isEmpty()) item { Text("Nothing matches \"${found.query}\".", Modifier.padding(horizontal = 20.dp)) }
                // Store and product keys carry different prefixes, so a store and a product with
                // the same identifier do not collide in this list.
                items(found.stores, key = { "store:${it.slug}" }, contentType = NoContentType) { store ->
                    Text("${store.displayName} · ${store.productCount} products", Modifier.padding(horizontal = 20.dp, vertical = 4.dp), fontWeight = FontWeight.SemiBold)
                }
                items(found.products, key = { "product:${it.id}" }, contentType = NoContentType) { product ->
                    Column(Modifier.padding(horizontal = 20.dp, vertical = 4.dp)) {
                        Text(product.title, fontWeight = FontWeight.SemiBold)
                        Text("${product.storeName} · ${product.price.money()}", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        // The last row of the list, reached only after any search results.
        item { TextButton(onClick = onConnectionCheck, modifier = Modifier.fillMaxWidth().padding(20.dp)) { Text("Connection check") } }
    }
}
