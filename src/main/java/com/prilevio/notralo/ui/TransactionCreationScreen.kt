/*
 * Guides a user through creating an escrow transaction and then paying for it.
 * TransactionCreationScreen holds the state shared across steps and shows one step at a time.
 * DetailsForm builds a request from the typed cedi amounts and contacts, settles an idempotency
 * key and hands both to previewTransactionDetails. The review step submits with that key, and the
 * CREATED step can open PaymentPanel for a buyer. PaymentPanel resumes or starts a card or mobile
 * money charge, answers PIN, OTP or address requests, and polls verification until the server
 * reports the escrow funded or the attempt over; amounts travel in pesewas and are shown through
 * money.
 */
package com.prilevio.notralo.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.prilevio.notralo.data.api.CountryData
import com.prilevio.notralo.data.api.MilestoneCreateData
import com.prilevio.notralo.data.api.MomoNetworkData
import com.prilevio.notralo.data.api.NativePaymentActionData
import com.prilevio.notralo.data.api.TransactionCreateData
import com.prilevio.notralo.data.api.TransactionCreateRequest
import com.prilevio.notralo.data.api.TransactionLookupData
import com.prilevio.notralo.data.api.TransactionPreviewData
import com.prilevio.notralo.data.repository.AuthRepository
import com.prilevio.notralo.data.repository.PaymentPollResult
import com.prilevio.notralo.security.PendingPaymentState
import com.prilevio.notralo.ui.theme.NotraloBackground
import com.prilevio.notralo.ui.theme.NotraloNavy
import com.prilevio.notralo.ui.theme.NotraloOrange
import com.prilevio.notralo.ui.theme.NotraloText

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The creation flow moves DETAILS → REVIEW (after the server's preview) → CREATED; payment opens
 * over the created transaction.
 */
enum class CreationStep { DETAILS, REVIEW, CREATED }

/**
 * Secondary text colour for notes, milestone headings and the module line.
 */
private val Muted = Color(0xFF5A6675)
/**
 * Colour of the error lines under each step and in the payment panel.
 */
private val ErrorRed = Color(0xFFB3261E)

// Amounts are typed in cedis and sent in pesewas; "12.5" becomes 1250.
private fun pesewas(text: String): Long = Math.round(text.trim().toDouble() * 100)

/**
 * Formats minor units as major units with two decimals under Locale.US, so the separator is a dot
 * on any device locale. For example, money("GHS", 1250) gives "GHS 12.50".
 */
private fun money(currency: String, minor: Long) = "$currency ${"%.2f".format(java.util.Locale.US, minor / 100.0)}"

internal fun setActiveTransaction(state: MutableState<TransactionLookupData?>, value: TransactionLookupData?) { state.value = value }

/**
 * Plain setter over the state holder. The CREATED step uses it to open the payment view after
 * openPaymentTransaction has run without an error.
 */
internal fun setShowPayment(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Owns the state shared between steps so it outlives any single step's composable. The typed form
 * fields live inside DetailsForm instead and are remembered only while it is composed.
 */
@Composable
fun TransactionCreationScreen(
    authRepository: AuthRepository,
    modifier: Modifier,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val step = remember { mutableStateOf(CreationStep.DETAILS) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // The request last built for preview. The next request is compared with it to decide whether
    // the idempotency key is reused.
    val pendingRequest = remember { mutableStateOf<TransactionCreateRequest?>(null) }
    val preview = remember { mutableStateOf<TransactionPreviewData?>(null) }
    // Key passed to submitTransaction. It is kept while the details stay equal and replaced when
    // they change.
    val idempotencyKey = remember { mutableStateOf<String?>(null) }
    val created = remember { mutableStateOf<TransactionCreateData?>(null) }
    val openingPayment = remember { mutableStateOf(false) }
    val createdError = remember { mutableStateOf<String?>(null) }
    // The transaction the payment view works on. It is null until the Pay now path fills it;
    // openPaymentTransaction and refreshActiveTransaction both receive this holder.
    val activeTransaction = remember { mutableStateOf<TransactionLookupData?>(null) }
    val showPayment = remember { mutableStateOf(false) }

    // Back closes payment first, then returns from review to the form, and only then leaves.
    val back = {
        when {
            showPayment.value -> showPayment.value = false
            step.value == CreationStep.REVIEW -> step.value = CreationStep.DETAILS
            else -> onBack()
        }
    }
    // Sends the system back gesture through the same order as the top bar's arrow.
    BackHandler(onBack = back)

    Column(modifier.background(NotraloBackground)) {
        Surface(color = NotraloNavy) {
            Row(
                modifier = Modifier.fillMaxWidth().statusBarsPadding().height(56.dp).padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = back) { Text("←", color = Color.White, fontWeight = FontWeight.Bold) }
                Text(
                    if (showPayment.value) "Pay for escrow" else "Start Secure Purchase",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val transaction = activeTransaction.value
            // Payment needs both the flag and a loaded transaction. If the flag is set while the
            // transaction is null, the current step is drawn instead.
            if (showPayment.value && transaction != null) {
                PaymentPanel(authRepository, transaction, activeTransaction, showPayment)
            } else when (step.value) {
                CreationStep.DETAILS -> DetailsForm(authRepository, scope, busy, error, pendingRequest, preview, step, idempotencyKey)
                // With no preview stored, the REVIEW step draws nothing below the top bar.
                CreationStep.REVIEW -> preview.value?.let { data ->
                    ReviewCard(data)
                    Button(
                        onClick = {
                            scope.launch {
                                // The same key goes with every retry of this request.
                                submitTransaction(authRepository, pendingRequest.value!!, busy, error, idempotencyKey, created)
                                // Checked after submitTransaction returns. The step moves only
                                // when a created transaction was stored; otherwise REVIEW stays
                                // and shows its error.
                                if (created.value != null) step.value = CreationStep.CREATED
                            }
                        },
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = NotraloNavy),
                    ) { Text(if (busy.value) "Creating…" else "Create transaction") }
                    // Returns to DETAILS without clearing preview, pendingRequest or the
                    // idempotency key.
                    OutlinedButton(onClick = { step.value = CreationStep.DETAILS }, modifier = Modifier.fillMaxWidth()) { Text("Edit details") }
                    // This error state is shared with DetailsForm, so a message from the details
                    // step can still show here.
                    error.value?.let { Text(it, color = ErrorRed) }
                }
                CreationStep.CREATED -> created.value?.let { data ->
                    CreatedCard(data, transaction)
                    // Only the buyer funds the escrow; a seller's buyer pays with the code they receive.
                    if (data.yourRole == "buyer" && transaction?.status != "funded") {
                        // Before payment has been opened, transaction is null and the status check
                        // passes. Once a refreshed transaction reports "funded", the button
                        // disappears.
                        Button(
                            onClick = {
                                scope.launch {
                                    openPaymentTransaction(authRepository, data, openingPayment, createdError, activeTransaction)
                                    // The payment view opens only if openPaymentTransaction left
                                    // no error. PaymentPanel is then drawn only if a transaction
                                    // was also stored.
                                    if (createdError.value == null) setShowPayment(showPayment, true)
                                }
                            },
                            enabled = !openingPayment.value,
                            modifier = Modifier.fillMaxWidth().height(52.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = NotraloOrange, contentColor = NotraloNavy),
                        ) { Text(if (openingPayment.value) "Opening payment…" else "Pay now", fontWeight = FontWeight.Bold) }
                    }
                    createdError.value?.let { Text(it, color = ErrorRed) }
                    // Done calls onBack directly and skips the back order, since nothing is open
                    // over this step while it is visible.
                    OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Done") }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Holds each typed field as its own remembered state, so leaving the DETAILS step discards them.
 * On submit it builds a TransactionCreateRequest, settles the idempotency key and passes the
 * request to previewTransactionDetails together with the step state.
 */
@Composable
private fun DetailsForm(
    repository: AuthRepository,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    pendingRequest: MutableState<TransactionCreateRequest?>,
    preview: MutableState<TransactionPreviewData?>,
    step: MutableState<CreationStep>,
    idempotencyKey: MutableState<String?>,
) {
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    // Either "buyer" or "seller", the only two values the radio buttons set. It decides which
    // typed name becomes the buyer and which the seller.
    var role by remember { mutableStateOf("buyer") }
    var yourName by remember { mutableStateOf("") }
    var yourEmail by remember { mutableStateOf("") }
    var yourPhone by remember { mutableStateOf("") }
    var otherName by remember { mutableStateOf("") }
    var otherEmail by remember { mutableStateOf("") }
    var otherPhone by remember { mutableStateOf("") }
    // Default delivery period when milestone mode is off.
    var deliveryDays by remember { mutableStateOf("7") }
    var referralCode by remember { mutableStateOf("") }
    var milestoneMode by remember { mutableStateOf(false) }
    // Starts with two drafts, and the remove button only appears above two, so milestone mode
    // never has fewer than two milestones.
    val milestones = remember { mutableStateListOf(MilestoneDraft(), MilestoneDraft()) }
    var countries by remember { mutableStateOf<List<CountryData>>(emptyList()) }
    var yourCountry by remember { mutableStateOf<CountryData?>(null) }
    var otherCountry by remember { mutableStateOf<CountryData?>(null) }

    // The creator's own contact comes from the Master account; a failure leaves the fields to type.
    LaunchedEffect(Unit) {
        try {
            // Countries load first, so a countries failure skips the profile load as well. Both
            // pickers start on the first country, or on null when the list is empty.
            countries = repository.countries()
            yourCountry = countries.firstOrNull()
            otherCountry = countries.firstOrNull()
            // Profile values overwrite whatever was typed into these three fields before the load
            // finished.
            val profile = repository.masterAccountProfile()
            yourName = profile.displayName
            yourEmail = profile.email
            yourPhone = profile.phone
        } catch (e: Exception) {
            // The message goes into the error state shared with the review step.
            error.value = e.message ?: "Your account details could not be loaded."
        }
    }

    Text("Transaction details", color = NotraloText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
    OutlinedTextField(title, { title = it }, label = { Text("Title") }, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(description, { description = it }, label = { Text("Description") }, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(amount, { amount = it }, label = { Text("Amount (GHS)") }, modifier = Modifier.fillMaxWidth())

    Text("Your role", fontWeight = FontWeight.SemiBold)
    Row(verticalAlignment = Alignment.CenterVertically) {
        listOf("buyer" to "I am the buyer", "seller" to "I am the seller").forEach { (value, text) ->
            RadioButton(selected = role == value, onClick = { role = value })
            Text(text)
        }
    }

    Text("You", fontWeight = FontWeight.SemiBold)
    OutlinedTextField(yourName, { yourName = it }, label = { Text("Your name") }, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(yourEmail, { yourEmail = it }, label = { Text("Your email") }, modifier = Modifier.fillMaxWidth())
    CountryPicker("Your country", countries, yourCountry) { yourCountry = it }
    OutlinedTextField(yourPhone, { yourPhone = it }, label = { Text("Your phone") }, modifier = Modifier.fillMaxWidth())

    // The heading names the counterparty: a buyer enters the seller's details, and a seller enters
    // the buyer's.
    Text(if (role == "buyer") "Seller" else "Buyer", fontWeight = FontWeight.SemiBold)
    OutlinedTextField(otherName, { otherName = it }, label = { Text("Their name") }, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(otherEmail, { otherEmail = it }, label = { Text("Their email") }, modifier = Modifier.fillMaxWidth())
    CountryPicker("Their country", countries, otherCountry) { otherCountry = it }
    OutlinedTextField(otherPhone, { otherPhone = it }, label = { Text("Their phone") }, modifier = Modifier.fillMaxWidth())

    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = milestoneMode, onCheckedChange = { milestoneMode = it })
        Text("Pay in milestones")
    }
    if (milestoneMode) {
        // Milestone amounts must add up to the total; each milestone carries its own delivery days.
        milestones.forEachIndexed { index, draft ->
            Text("Milestone ${index + 1}", color = Muted, style = MaterialTheme.typography.labelLarge)
            // Each edit replaces the draft at its index with a changed copy. The snapshot list
            // sees the replacement and triggers recomposition.
            OutlinedTextField(draft.title, { milestones[index] = draft.copy(title = it) }, label = { Text("Milestone title") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(draft.amount, { milestones[index] = draft.copy(amount = it) }, label = { Text("Milestone amount (GHS)") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(draft.deliveryDays, { milestones[index] = draft.copy(deliveryDays = it) }, label = { Text("Milestone delivery days") }, modifier = Modifier.fillMaxWidth())
        }
        Row {
            TextButton(onClick = { milestones.add(MilestoneDraft()) }) { Text("Add milestone") }
            if (milestones.size > 2) TextButton(onClick = { milestones.removeAt(milestones.lastIndex) }) { Text("Remove last") }
        }
    } else {
        OutlinedTextField(deliveryDays, { deliveryDays = it }, label = { Text("Delivery days") }, modifier = Modifier.fillMaxWidth())
    }
    OutlinedTextField(referralCode, { referralCode = it }, label = { Text("Referral code (optional)") }, modifier = Modifier.fillMaxWidth())

    Button(
        onClick = {
            scope.launch {
                // Building the request is the validation step. A NumberFormatException from
                // pesewas, for the total or for any milestone amount, stops here before a key is
                // made or a preview is requested.
                val request = try {
                    // Names are mapped by role: with "seller", yourName goes to sellerName and
                    // otherName goes to buyerName. Delivery days that are blank or not whole
                    // numbers count as 0, so milestones with "3", "x" and "4" give 7.
                    TransactionCreateRequest(
                        title = title.trim(),
                        description = description.trim(),
                        amount = pesewas(amount),
                        buyerName = (if (role == "buyer") yourName else otherName).trim(),
                        sellerName = (if (role == "seller") yourName else otherName).trim(),
                        creatorRole = role,
                        creatorContact = yourEmail.trim(),
                        creatorPhone = yourPhone.trim(),
                        counterpartyContact = otherEmail.trim(),
                        counterpartyPhone = otherPhone.trim(),
                        // A milestone transaction's delivery period is the sum of its milestones'.
                        deliveryDays = if (milestoneMode) milestones.sumOf { it.deliveryDays.toIntOrNull() ?: 0 } else deliveryDays.toIntOrNull() ?: 0,
                        referralCode = referralCode.trim().ifBlank { null },
                        isMilestone = milestoneMode,
                        milestones = if (!milestoneMode) emptyList() else milestones.map {
                            // A milestone's own delivery days stay null when blank or non-numeric,
                            // unlike the summed total, which counts them as 0. A blank milestone
                            // amount throws and is caught below.
                            MilestoneCreateData(it.title.trim(), pesewas(it.amount), deliveryDays = it.deliveryDays.toIntOrNull())
                        },
                        creatorCountry = yourCountry?.iso,
                        counterpartyCountry = otherCountry?.iso,
                    )
                } catch (e: NumberFormatException) {
                    error.value = "Enter amounts as numbers, for example 150.00."
                    // Leaves the coroutine without touching busy, pendingRequest or the key.
                    return@launch
                }
                // Changed details get a new key; unchanged ones keep the key a failed create already sent.
                if (request != pendingRequest.value || idempotencyKey.value == null) {
                    // A random UUID gives each changed set of details its own key. The comparison
                    // above relies on TransactionCreateRequest's equals.
                    idempotencyKey.value = "android-txn-${UUID.randomUUID()}"
                }
                // The key is settled before this call. pendingRequest, preview and step are handed
                // over for previewTransactionDetails to update.
                previewTransactionDetails(request, repository, busy, error, pendingRequest, preview, step)
            }
        },
        enabled = !busy.value,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        colors = ButtonDefaults.buttonColors(containerColor = NotraloNavy),
    ) { Text(if (busy.value) "Checking…" else "Review transaction") }
    error.value?.let { Text(it, color = ErrorRed) }
}

/**
 * Shows the chosen country's name and dial code on a button that opens a dropdown. Choosing a
 * country reports it through onSelect and closes the menu; with no countries, the menu has no
 * items.
 */
@Composable
private fun CountryPicker(label: String, countries: List<CountryData>, selected: CountryData?, onSelect: (CountryData) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
            Text("$label: ${selected?.let { "${it.name} (${it.dial})" } ?: "Choose"}")
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            countries.forEach { country ->
                DropdownMenuItem(text = { Text("${country.name} (${country.dial})") }, onClick = { onSelect(country); open = false })
            }
        }
    }
}

/**
 * Renders only TransactionPreviewData, so it shows the previewed amounts and names rather than the
 * typed form fields.
 */
@Composable
private fun ReviewCard(data: TransactionPreviewData) {
    Surface(shape = RoundedCornerShape(16.dp), color = Color.White) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Review", color = NotraloNavy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Text(data.title, fontWeight = FontWeight.SemiBold)
            // A blank description is left out instead of drawing an empty line.
            if (data.description.isNotBlank()) Text(data.description, color = Muted)
            Text("Amount: ${money(data.currency, data.amount)}")
            Text("Escrow fee: ${money(data.currency, data.escrowFeeCharged)}")
            Text("Buyer pays: ${money(data.currency, data.buyerTotal)}", fontWeight = FontWeight.Bold)
            Text("Buyer: ${data.buyerName}")
            Text("Seller: ${data.sellerName}")
            Text("You are the ${data.creatorRole}", color = Muted)
            // A milestone preview shows the milestone count instead of delivery days.
            Text(
                if (data.isMilestone) "${data.milestoneCount} milestones" else "Delivery: ${data.deliveryDays} day(s)",
                color = Muted,
            )
        }
    }
}

/**
 * Shows the creator's code and the amounts from creation. The status line prefers the transaction
 * passed in when one is given.
 */
@Composable
private fun CreatedCard(data: TransactionCreateData, transaction: TransactionLookupData?) {
    Surface(shape = RoundedCornerShape(16.dp), color = Color.White) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Transaction created", color = NotraloNavy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Text("Transaction ID: ${data.transactionId}")
            Text("Your code: ${data.yourCode}", fontWeight = FontWeight.Bold)
            Text("Keep your code private. It opens this transaction as the ${data.yourRole}.", color = Muted)
            Text("Amount: ${money(data.currency, data.amount)} · fee ${money(data.currency, data.escrowFeeCharged)}")
            // After payment the refreshed transaction's status replaces the one from creation.
            Text("Status: ${transaction?.status ?: data.status}")
        }
    }
}

/**
 * Card or mobile money through the native checkout: start, answer what the server asks for, then
 * poll verification until funded.
 */
@Composable
internal fun PaymentPanel(
    repository: AuthRepository,
    transaction: TransactionLookupData,
    activeTransaction: MutableState<TransactionLookupData?>,
    showPayment: MutableState<Boolean>,
) {
    // The panel's coroutines run on its own scope, so leaving the payment view cancels any start
    // or authorization still running.
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    // Either "card" or "mobile_money". A resumed payment overwrites it with the stored method.
    val method = remember { mutableStateOf("card") }
    val phone = remember { mutableStateOf("") }
    val cardNumber = remember { mutableStateOf("") }
    val expiryMonth = remember { mutableStateOf("") }
    val expiryYear = remember { mutableStateOf("") }
    val cvv = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Progress line written by resume, start and polling. It is hidden once funded, when the
    // funded message takes its place.
    val status = remember { mutableStateOf<String?>(null) }
    // The stored attempt being verified. Its reference drives polling, and clearing it ends the
    // loop.
    val pending = remember { mutableStateOf<PendingPaymentState?>(null) }
    val network = remember { mutableStateOf<String?>(null) }
    // The server's latest answer on the charge. An actionType of "pin", "otp" or "avs" switches
    // the panel to that input and pauses polling.
    val nativeAction = remember { mutableStateOf<NativePaymentActionData?>(null) }
    // Counts verification calls for the pending message. It is reset to 0 when a new payment
    // starts.
    val checkNumber = remember { mutableIntStateOf(0) }
    var moduleText by remember { mutableStateOf<String?>(null) }
    var networks by remember { mutableStateOf<List<MomoNetworkData>>(emptyList()) }
    // A pay-per-milestone escrow stays funded while its next milestone waits for payment.
    val dueMilestone = transaction.milestones.firstOrNull { it.paymentDue }
    // Computed only on first composition; after that, only the polling loop changes it.
    var funded by remember { mutableStateOf(transaction.status == "funded" && dueMilestone == null) }
    var pin by remember { mutableStateOf("") }
    var otp by remember { mutableStateOf("") }
    var line1 by remember { mutableStateOf("") }
    var city by remember { mutableStateOf("") }
    var region by remember { mutableStateOf("") }
    var postalCode by remember { mutableStateOf("") }
    var country by remember { mutableStateOf("") }

    // What the server is waiting for before the charge can go on; anything else is polled.
    val actionType = nativeAction.value?.actionType
    // A null actionType is not in the set, so having no action means the panel is not awaiting
    // input.
    val awaiting = actionType in setOf("pin", "otp", "avs")

    // Keyed on the transaction id, so it runs on entry and again only for a different transaction.
    // The loads run in order inside one try, so a failure of the module status skips the networks
    // and the resume.
    LaunchedEffect(transaction.transactionId) {
        try {
            val module = repository.paymentModuleStatus()
            moduleText = "Payments ${module.status} · ${module.activeGateway} · checked every ${module.pollIntervalSeconds} s"
            networks = repository.momoNetworks()
            // A payment started earlier for this transaction is found again and its charge resumed.
            repository.pendingPayment(transaction.transactionId)?.let { stored ->
                method.value = stored.paymentMethod
                // Only an attempt that already has a charge id is resumed with the server. Its
                // answer may put the panel straight into a PIN, OTP or address step.
                if (stored.chargeId != null) nativeAction.value = repository.resumeNativePayment(stored)
                // Re-read after resuming so any state stored by resumeNativePayment is used, with
                // the stored one as fallback. Setting it gives polling a reference.
                pending.value = repository.pendingPayment(transaction.transactionId) ?: stored
                status.value = "A payment you started earlier is being checked."
            }
        } catch (e: Exception) {
            error.value = e.message ?: "Payment details could not be loaded."
        }
    }

    // Verification polls at the server's interval and waits as long as a 429 asks.
    val reference = pending.value?.reference
    // Restarts whenever the reference, the server's action or funded changes, cancelling the
    // previous loop. Setting funded to true therefore ends polling and keeps it from starting
    // again.
    LaunchedEffect(reference, nativeAction.value, funded) {
        // Nothing is polled without a reference, while the server waits for PIN, OTP or address
        // input, or once funded.
        if (reference == null || awaiting || funded) return@LaunchedEffect
        while (true) {
            val result = try {
                repository.verifyPayment(reference)
            } catch (e: Exception) {
                // A network or server error ends polling without a retry; only a new action,
                // reference or funded value starts it again.
                error.value = e.message ?: "The payment could not be verified."
                return@LaunchedEffect
            }
            // Counted before the result is read, so the first pending message says check 1.
            checkNumber.intValue++
            val waitSeconds = when (result) {
                is PaymentPollResult.Status -> {
                    val data = result.data
                    if (data.funded) {
                        status.value = "Payment received. The escrow is funded."
                        funded = true
                        return@LaunchedEffect
                    }
                    // The server says to stop. Clearing pending drops the reference, which ends
                    // polling and returns the panel to the method form so the payment can be
                    // started again.
                    if (!data.pollAgain) {
                        status.value = "The payment was not completed (${data.gatewayStatus ?: data.transactionStatus}). Start it again."
                        pending.value = null
                        return@LaunchedEffect
                    }
                    status.value = "Payment pending (check ${checkNumber.intValue})."
                    // Clamped to 3–60 seconds: a recommended 1 waits 3 seconds, and a recommended
                    // 120 waits 60.
                    data.recommendedPollSeconds.coerceIn(3, 60)
                }
                is PaymentPollResult.RetryLater -> {
                    status.value = "${result.message} Checking again in ${result.seconds} s."
                    // The 429 wait is used as given, without the clamp.
                    result.seconds
                }
            }
            // delay is cancellable, so a key change or leaving the panel stops the loop during the
            // wait.
            delay(waitSeconds * 1000L)
        }
    }

    Text(transaction.title, color = NotraloText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
    // With a milestone due, the amount is that milestone's, plus the escrow fee only while the
    // status is "created". A 5000 milestone at position 1 with a 250 fee shows "Milestone 1 · GHS
    // 52.50 with fee" for currency GHS. Without a due milestone, the whole amount plus the fee is
    // shown.
    Text(
        dueMilestone?.let { milestone ->
            // The first payment of an unpaid escrow carries its escrow fee.
            val fee = if (transaction.status == "created") transaction.escrowFeeCharged else 0L
            "Milestone ${milestone.position} · ${money(transaction.currency, milestone.amount + fee)}" + if (fee > 0) " with fee" else ""
        }
            ?: "Transaction ${transaction.transactionId} · ${money(transaction.currency, transaction.amount + transaction.escrowFeeCharged)} with fee"
    )
    moduleText?.let { Text(it, color = Muted, style = MaterialTheme.typography.bodySmall) }

    // Funded view. Its button reloads through refreshActiveTransaction, which also receives the
    // view flag.
    if (funded) {
        Text(status.value ?: "Payment received. The escrow is funded.", color = Color(0xFF178A4A), fontWeight = FontWeight.Bold)
        Button(
            onClick = {
                scope.launch {
                    try {
                        refreshActiveTransaction(repository, activeTransaction, showPayment)
                    } catch (e: Exception) {
                        error.value = e.message ?: "The transaction could not be refreshed."
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            colors = ButtonDefaults.buttonColors(containerColor = NotraloNavy),
        ) { Text("Back to transaction") }
    } else if (awaiting) {
        // The server asks for one more step on the same charge.
        when (actionType) {
            "pin" -> OutlinedTextField(pin, { pin = it }, label = { Text("Card PIN") }, modifier = Modifier.fillMaxWidth())
            "otp" -> OutlinedTextField(otp, { otp = it }, label = { Text("One-time code") }, modifier = Modifier.fillMaxWidth())
            else -> {
                // The only other value in the awaiting set is "avs", which needs the billing
                // address.
                OutlinedTextField(line1, { line1 = it }, label = { Text("Billing address") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(city, { city = it }, label = { Text("City") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(region, { region = it }, label = { Text("Region") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(postalCode, { postalCode = it }, label = { Text("Postal code") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(country, { country = it }, label = { Text("Country code") }, modifier = Modifier.fillMaxWidth())
            }
        }
        Button(
            onClick = {
                scope.launch {
                    busy.value = true
                    error.value = null
                    try {
                        // Without a pending attempt this throws IllegalStateException with that
                        // text, and the catch below shows it as the error.
                        val state = pending.value ?: error("Start the payment again.")
                        // Only the field for the requested step is sent; the others go as null.
                        // The charge id comes from the latest action, then from the stored state,
                        // and is empty if neither has one. The returned action replaces the
                        // current one: it either asks for another step or, when it is not pin, otp
                        // or avs, lets polling resume.
                        nativeAction.value = repository.authorizeNativePayment(
                            state,
                            chargeId = nativeAction.value?.chargeId ?: state.chargeId.orEmpty(),
                            authorizationType = actionType.orEmpty(),
                            pin = pin.takeIf { actionType == "pin" },
                            otp = otp.takeIf { actionType == "otp" },
                            line1 = line1.takeIf { actionType == "avs" },
                            city = city.takeIf { actionType == "avs" },
                            region = region.takeIf { actionType == "avs" },
                            postalCode = postalCode.takeIf { actionType == "avs" },
                            country = country.takeIf { actionType == "avs" },
                        )
                        // Re-read so polling uses any stored change to the attempt, keeping the
                        // previous state if none is stored.
                        pending.value = repository.pendingPayment(transaction.transactionId) ?: state
                    } catch (e: Exception) {
                        error.value = e.message ?: "The payment could not continue."
                    } finally {
                        // Cleared after success and failure alike so the button becomes usable
                        // again.
                        busy.value = false
                    }
                }
            },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            colors = ButtonDefaults.buttonColors(containerColor = NotraloNavy),
        ) { Text("Continue payment") }
    } else {
        Text("Payment method", fontWeight = FontWeight.SemiBold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            listOf("card" to "Card", "mobile_money" to "Mobile money").forEach { (value, text) ->
                RadioButton(selected = method.value == value, onClick = { method.value = value })
                Text(text)
            }
        }
        if (method.value == "card") {
            OutlinedTextField(cardNumber.value, { cardNumber.value = it }, label = { Text("Card number") }, modifier = Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(expiryMonth.value, { expiryMonth.value = it }, label = { Text("MM") }, modifier = Modifier.weight(1f))
                OutlinedTextField(expiryYear.value, { expiryYear.value = it }, label = { Text("YY") }, modifier = Modifier.weight(1f))
                OutlinedTextField(cvv.value, { cvv.value = it }, label = { Text("CVV") }, modifier = Modifier.weight(1f))
            }
        } else {
            // Lists the networks loaded on entry. If that load failed, no network can be picked
            // here.
            networks.forEach { item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = network.value == item.code, onClick = { network.value = item.code })
                    Text(item.name)
                }
            }
            OutlinedTextField(phone.value, { phone.value = it }, label = { Text("Mobile money number") }, modifier = Modifier.fillMaxWidth())
        }
        // paymentStartAction receives every state the start needs and returns the click handler.
        // The button is disabled while busy.
        Button(
            onClick = paymentStartAction(
                buyerEmail = transaction.buyerContact.orEmpty(),
                scope = scope,
                error = error,
                method = method,
                phone = phone,
                cardNumber = cardNumber,
                expiryMonth = expiryMonth,
                expiryYear = expiryYear,
                cvv = cvv,
                repository = repository,
                transaction = transaction,
                busy = busy,
                status = status,
                pending = pending,
                network = network,
                nativeAction = nativeAction,
                checkNumber = checkNumber,
            ),
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            colors = ButtonDefaults.buttonColors(containerColor = NotraloOrange, contentColor = NotraloNavy),
        ) { Text(if (busy.value) "Starting payment…" else "Pay", fontWeight = FontWeight.Bold) }
    }
    // The status line is hidden when funded, since the funded branch already shows it.
    if (!funded) status.value?.let { Text(it, color = NotraloNavy) }
    error.value?.let { Text(it, color = ErrorRed) }
}

/**
 * Initializes the payment (the stored attempt and its key come back for the same method), starts
 * the native charge with the card or mobile money details, and keeps what the server asks next.
 */
internal fun startPayment(
    buyerEmail: String,
    scope: CoroutineScope,
    error: MutableState<String?>,
    method: MutableState<String>,
    phone: MutableState<String>,
    cardNumber: MutableState<String>,
    expiryMonth: MutableState<String>,
    expiryYear: MutableState<String>,
    cvv: MutableState<String>,
    repository: AuthRepository,
    transaction: TransactionLookupData,
    busy: MutableState<Boolean>,
    status: MutableState<String?>,
    pending: MutableState<PendingPaymentState?>,
    network: MutableState<String?>,
    nativeAction: MutableState<NativePaymentActionData?>,
    checkNumber: MutableIntState,
) {
    // Runs on the given scope. busy disables the Pay button, and any old error is cleared before
    // the first request.
    scope.launch {
        busy.value = true
        error.value = null
        try {
            // The initialized attempt comes back as a PendingPaymentState, which the native charge
            // below needs and which serves as the fallback for pending.
            val state = repository.initializePayment(transaction.transactionId, method.value)
            val card = method.value == "card"
            // Card fields are sent only with "card", and network and phone only otherwise. The
            // card number keeps only its digits, so "4111 1111-1111" is sent as "411111111111".
            val action = repository.startNativePayment(
                state,
                network = if (card) null else network.value,
                phone = if (card) null else phone.value.trim(),
                cardNumber = if (card) cardNumber.value.filter(Char::isDigit) else null,
                expiryMonth = if (card) expiryMonth.value.trim() else null,
                expiryYear = if (card) expiryYear.value.trim() else null,
                cvv = if (card) cvv.value.trim() else null,
            )
            // Reset before the new action is stored, so the first check of this attempt reads 1.
            checkNumber.intValue = 0
            nativeAction.value = action
            // Setting pending gives polling its reference. With the action also set, polling
            // starts unless the action waits for PIN, OTP or address input.
            pending.value = repository.pendingPayment(transaction.transactionId) ?: state
            // Falls back to the transaction's buyer contact when the stored email is blank.
            status.value = "Payment started for ${state.buyerEmail.ifBlank { buyerEmail }}."
        } catch (e: Exception) {
            error.value = e.message ?: "The payment could not be started."
        } finally {
            busy.value = false
        }
    }
}
