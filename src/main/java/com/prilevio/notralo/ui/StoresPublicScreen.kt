/*
 * Shows the public storefront: a store list with an optional name filter, one store's products
 * with a cart kept on the device, and a checkout that places an order. StoresPublicScreen switches
 * between the list and a store by a saved slug. Both screens fetch through publicLoad, which turns
 * each call into a PublicLoad, and publicLoadItems draws that load as list rows. In a store, the
 * product cards and StoreCheckout share one quantities map, and each change to it is written to
 * CartStore. A placed order shows its card above the products, then empties the map and the stored
 * cart.
 */
package com.prilevio.notralo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.google.gson.JsonParser
import com.prilevio.notralo.NotraloApplication
import com.prilevio.notralo.data.api.ApiEnvelope
import com.prilevio.notralo.data.api.CountryData
import com.prilevio.notralo.data.api.LegalAcceptanceRequest
import com.prilevio.notralo.data.api.LegalDocumentData
import com.prilevio.notralo.data.api.NetworkModule
import com.prilevio.notralo.data.api.ProductData
import com.prilevio.notralo.data.api.ShopCheckoutData
import com.prilevio.notralo.data.api.ShopCheckoutItemRequest
import com.prilevio.notralo.data.api.ShopCheckoutMilestoneRequest
import com.prilevio.notralo.data.api.ShopCheckoutRequest
import com.prilevio.notralo.data.api.StoreDetailData
import com.prilevio.notralo.data.api.StoreItemData
import com.prilevio.notralo.data.api.StoresData
import com.prilevio.notralo.ui.theme.NotraloBackground
import com.prilevio.notralo.ui.theme.NotraloNavy
import com.prilevio.notralo.ui.theme.NotraloOrange
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * These colors are internal, so other files in the module can use them. CommerceNavy is the
 * theme's navy under a second name.
 */
internal val CommerceNavy = NotraloNavy
internal val CommerceGold = Color(0xFFC9A227)
internal val CommerceGreen = Color(0xFF178A4A)

/**
 * Prices arrive in pesewas; 125000 shows as "GHS 1250.00".
 */
internal fun Long.money(): String = "GHS ${"%.2f".format(Locale.US, this / 100.0)}"

/**
 * One public call as a PublicLoad: the server's error text when it refuses, the connection message
 * when it cannot be reached.
 */
internal suspend fun <T> publicLoad(call: suspend () -> ApiEnvelope<T>): PublicLoad<T> = try {
    // The envelope is read the same way for every endpoint, so each screen only has to handle
    // Ready or Failed.
    val response = call()
    val data = response.data
    // An ok answer with null data still counts as a failure. With no error text from the server,
    // the generic sentence is used.
    if (response.ok && data != null) PublicLoad.Ready(data) else PublicLoad.Failed(response.error ?: "The request could not be completed.")
} catch (e: HttpException) {
    // Calls returning a bare envelope throw on a non-2xx status; the body still carries the text.
    PublicLoad.Failed(
        runCatching { JsonParser.parseString(e.response()?.errorBody()?.string()).asJsonObject.get("error").asString }
            .getOrNull() ?: "The server returned HTTP ${e.code()}.",
    )
} catch (_: Exception) {
    // Any other exception becomes the connection message, including I/O failures and failures
    // while reading the body.
    PublicLoad.Failed("Check your internet connection and try again.")
}

/**
 * The spinner, or the message with Retry, take one row of the list; a ready value adds its own rows.
 */
internal fun <T> LazyListScope.publicLoadItems(load: PublicLoad<T>, retry: () -> Unit, content: LazyListScope.(T) -> Unit) {
    // The when covers all three states, so each load adds either one status row or the rows its
    // content builds.
    when (load) {
        // While loading, the list shows one centred spinner row in place of the data rows.
        PublicLoad.Loading -> item {
            Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = NotraloOrange) }
        }
        is PublicLoad.Failed -> item {
            // The caller supplies the retry action. On both screens it relaunches that screen's
            // load.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(load.message, color = MaterialTheme.colorScheme.error)
                OutlinedButton(onClick = retry) { Text("Retry") }
            }
        }
        is PublicLoad.Ready -> content(load.value)
    }
}

@Composable
fun StoresPublicScreen(modifier: Modifier) {
    // The slug is saveable, so the open store survives a configuration change. Null means the list
    // is shown.
    var openSlug by rememberSaveable { mutableStateOf<String?>(null) }
    // The slug is copied to a local because a delegated var cannot be smart-cast to non-null.
    val slug = openSlug
    if (slug == null) StoreList(modifier) { openSlug = it } else StoreDetail(modifier, slug) { openSlug = null }
}

@Composable
private fun StoreList(modifier: Modifier, onOpen: (String) -> Unit) {
    // The API client is remembered, so recomposition does not build a new one.
    val api = remember { NetworkModule.createApi() }
    val scope = rememberCoroutineScope()
    // The filter text is saveable but the loaded result is not, so after recreation the typed
    // filter stays and the list is fetched again.
    var query by rememberSaveable { mutableStateOf("") }
    var stores by remember { mutableStateOf<PublicLoad<StoresData>>(PublicLoad.Loading) }

    // A blank filter is sent as no filter at all, so every store is listed.
    suspend fun load() {
        // Loading is set first so the spinner shows while the call runs. The filter is read when
        // the call starts, not while typing.
        stores = PublicLoad.Loading
        stores = publicLoad { api.stores(query.trim().ifBlank { null }) }
    }

    // The list loads once on first composition. After that, only Filter or Retry fetches again;
    // typing alone does not.
    LaunchedEffect(Unit) { load() }

    LazyColumn(
        modifier = modifier.fillMaxSize().background(NotraloBackground),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Stores", color = NotraloNavy, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = { Text("Filter stores") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Loads run in the composition's scope, so a pending load is cancelled when the
                // list leaves the screen.
                OutlinedButton(onClick = { scope.launch { load() } }, modifier = Modifier.fillMaxWidth()) { Text("Filter") }
            }
        }
        publicLoadItems(stores, retry = { scope.launch { load() } }) { data ->
            if (data.stores.isEmpty()) item { Text("No stores match.") }
            // Each row is keyed by its store's slug, so rows keep their identity when the filtered
            // list changes order.
            items(
                data.stores.size,
                key = ItemKey({ (this as StoreItemData).slug }, data.stores),
                contentType = ItemContentType({ "store" }, data.stores),
            ) { index ->
                val store = data.stores[index]
                // A tap hands the slug up to StoresPublicScreen, which replaces the list with that
                // store's detail.
                Surface(
                    onClick = { onOpen(store.slug) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = Color.White,
                    shadowElevation = 1.dp,
                ) {
                    Column(Modifier.padding(16.dp)) {
                        // Verified stores get a check mark after the name, for example "Acme ✓".
                        Text(store.displayName + if (store.isVerified) " ✓" else "", color = NotraloNavy, fontWeight = FontWeight.Bold)
                        Text("${store.productCount} products", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

@Composable
private fun StoreDetail(modifier: Modifier, slug: String, onBack: () -> Unit) {
    val api = remember { NetworkModule.createApi() }
    val context = LocalContext.current
    // The cart store is remembered for the whole detail composition, not per slug.
    val cartStore = remember { CartStore(context) }
    val scope = rememberCoroutineScope()
    var store by remember { mutableStateOf<PublicLoad<StoreDetailData>>(PublicLoad.Loading) }
    // The placed order is plain remember, so its card is gone after a configuration change.
    var placed by remember { mutableStateOf<ShopCheckoutData?>(null) }
    // The cart is read back from the device, so it is still there after leaving the store.
    val quantities = remember(slug) { mutableStateMapOf<String, Int>().apply { putAll(cartStore.load(slug)) } }

    suspend fun load() {
        store = PublicLoad.Loading
        store = publicLoad { api.store(slug) }
    }

    // Keyed on slug, so opening a different store cancels the old load and fetches the new one.
    LaunchedEffect(slug) { load() }
    // Every change to the map, from any cart line, is written back for this store.
    LaunchedEffect(quantities) { snapshotFlow { quantities.toMap() }.collect { cartStore.save(slug, it) } }
    // A placed order's card, with its buyer code, is scrolled into view at the top.
    val listState = rememberLazyListState()
    // Index 1 is the order card: row 0 is always the back button, and the card is inserted right
    // after it.
    LaunchedEffect(placed) { if (placed != null) listState.animateScrollToItem(1) }

    LazyColumn(
        modifier = modifier.fillMaxSize().background(NotraloBackground),
        state = listState,
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // This row is always first, which is what the scroll index above relies on.
        item { TextButton(onClick = onBack) { Text("← Stores") } }
        // The order card exists only while placed is non-null. Its amount uses money(), so 250000
        // shows as "GHS 2500.00".
        placed?.let { order ->
            item {
                Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFE8F5ED))) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Order placed", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        Text("Transaction ID: ${order.transactionId}")
                        Text("Buyer code: ${order.buyerCode}", fontWeight = FontWeight.Bold)
                        Text("Total: ${order.amount.money()}")
                        Text("Keep the buyer code: it opens this transaction in Secure Access.", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        // On Ready, the store name comes first, then one card per product, then the checkout row.
        publicLoadItems(store, retry = { scope.launch { load() } }) { detail ->
            item { Text(detail.displayName, color = NotraloNavy, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold) }
            // Keys come from product ids and content types from the payment mode, so products of
            // the same mode share a content type.
            items(
                detail.products.size,
                key = ItemKey({ (this as ProductData).id }, detail.products),
                contentType = ItemContentType({ (this as ProductData).paymentMode }, detail.products),
            ) { index ->
                val product = detail.products[index]
                // A placed order empties the cart, and the quantity fields start again with it.
                val textState = remember(product.id, placed, CartItemTextInitializer(quantities, product))
                Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    CartItemContent(product, textState, quantities)
                }
            }
            // placed is set before the map is cleared. The placed change re-keys the quantity
            // fields and starts the scroll, and clearing the map also drives the snapshot save to
            // store an empty cart.
            item { StoreCheckout(detail, quantities) { order -> placed = order; quantities.clear(); cartStore.clear(slug) } }
        }
    }
}

@Composable
private fun StoreCheckout(store: StoreDetailData, quantities: MutableMap<String, Int>, onPlaced: (ShopCheckoutData) -> Unit) {
    // The application context is cast to NotraloApplication to reach its auth repository.
    val repository = (LocalContext.current.applicationContext as NotraloApplication).authRepository
    val scope = rememberCoroutineScope()
    var countries by remember { mutableStateOf<List<CountryData>>(emptyList()) }
    var documents by remember { mutableStateOf<List<LegalDocumentData>>(emptyList()) }
    var country by remember { mutableStateOf<CountryData?>(null) }
    var countryMenu by remember { mutableStateOf(false) }
    var name by rememberSaveable { mutableStateOf("") }
    var contact by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    // Delivery days are held as text so the field can be edited freely. Seven is the starting
    // value.
    var days by rememberSaveable { mutableStateOf("7") }
    var accepted by rememberSaveable { mutableStateOf(false) }
    // busy and error are not saveable, so they reset after recreation.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // One key for this order: a retry after a failure or a lost answer sends the same key, so the
    // server places the order at most once. Only a placed order starts a new key.
    var idempotencyKey by rememberSaveable { mutableStateOf("android-shop-${UUID.randomUUID()}") }

    // Countries load first, then documents, one after the other. If countries throws, the
    // documents are never fetched and only the error shows.
    LaunchedEffect(Unit) {
        try {
            countries = repository.countries()
            // The first country is preselected, so the button can be enabled without opening the
            // menu.
            country = countries.firstOrNull()
            documents = repository.legalDocuments()
        } catch (e: Exception) {
            error = e.message ?: "Checkout details could not be loaded."
        }
    }

    // Only products with a positive quantity are ordered; an id missing from the map counts as 0.
    val lines = store.products.filter { (quantities[it.id] ?: 0) > 0 }
    // getValue cannot fail here because the filter above kept only ids present with a quantity.
    // Total is in pesewas: 2 × 125000 = 250000.
    val total = lines.sumOf { it.price * quantities.getValue(it.id) }
    // A seller-defined plan is paid milestone by milestone, so its milestones go with the order.
    val milestones = lines.firstOrNull { it.paymentMode == "pay_per_milestone" }?.milestones.orEmpty()

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Checkout", color = NotraloNavy, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text("Cart total: ${total.money()}", color = CommerceNavy, fontWeight = FontWeight.Bold)
        OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Your name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = contact, onValueChange = { contact = it }, label = { Text("Email") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box {
                // Before any country exists, the button reads "Country"; afterwards it shows the
                // iso code and dial code.
                OutlinedButton(onClick = { countryMenu = true }) { Text(country?.let { "${it.iso} ${it.dial}" } ?: "Country") }
                DropdownMenu(expanded = countryMenu, onDismissRequest = { countryMenu = false }) {
                    countries.forEach { c ->
                        DropdownMenuItem(text = { Text("${c.name} (${c.dial})") }, onClick = { country = c; countryMenu = false })
                    }
                }
            }
            OutlinedTextField(
                value = phone,
                onValueChange = { phone = it },
                label = { Text("Phone") },
                singleLine = true,
                modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            )
        }
        // The days field appears only when no milestones apply. Input keeps digits and at most
        // three of them, so "1a5x9" becomes "159" and "1234" becomes "123".
        if (milestones.isEmpty()) {
            OutlinedTextField(
                value = days,
                onValueChange = { days = it.filter { c -> c.isDigit() }.take(3) },
                label = { Text("Delivery days") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
        } else {
            // Milestones are listed read-only. Their days and amounts are sent as shown, and the
            // days field is not.
            milestones.forEach { Text("${it.position}. ${it.title} · ${it.amount.money()} · ${it.deliveryDays} days") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = accepted, onCheckedChange = { accepted = it })
            Text("I accept the ${documents.joinToString(", ") { it.title }}", style = MaterialTheme.typography.bodySmall)
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The button is enabled only with a non-empty cart, accepted terms, a country, and no
        // order in flight.
        Button(
            onClick = {
                val selected = country ?: return@Button
                scope.launch {
                    // busy turns the button off at once, so a second tap cannot start a parallel
                    // checkout.
                    busy = true
                    error = null
                    try {
                        // An empty days field is sent as 0. Accepted legal documents go as a map
                        // from slug to version.
                        val order = repository.shopCheckout(
                            idempotencyKey,
                            ShopCheckoutRequest(
                                storeSlug = store.slug,
                                buyerName = name.trim(),
                                buyerContact = contact.trim(),
                                buyerPhone = internationalPhone(selected, phone),
                                buyerCountry = selected.iso,
                                deliveryDays = days.toIntOrNull() ?: 0,
                                items = lines.map { ShopCheckoutItemRequest(it.id, quantities.getValue(it.id)) },
                                milestones = milestones.map { ShopCheckoutMilestoneRequest(it.title, it.amount, it.deliveryDays) },
                                legalAcceptance = LegalAcceptanceRequest(accepted, documents.associate { it.slug to it.version }),
                            ),
                        )
                        // The key changes only after success, so the next order is not treated as
                        // a repeat of this one.
                        idempotencyKey = "android-shop-${UUID.randomUUID()}"
                        // The order is handed up after the new key is set. StoreDetail then shows
                        // it and empties the cart.
                        onPlaced(order)
                    } catch (e: Exception) {
                        // On failure the key is kept, so Retry resends the same key and the form
                        // stays filled.
                        error = e.message ?: "The order could not be placed. Please try again."
                    } finally {
                        // busy resets on both success and failure, which turns the button back on.
                        busy = false
                    }
                }
            },
            enabled = !busy && lines.isNotEmpty() && accepted && country != null,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = NotraloNavy),
        ) { Text(if (busy) "Placing order…" else "Place secure order") }
    }
}
