package com.prilevio.notralo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.prilevio.notralo.data.api.CountryData
import com.prilevio.notralo.data.api.LegalAcceptanceRequest
import com.prilevio.notralo.data.api.LegalDocumentData
import com.prilevio.notralo.data.api.MasterTransactionSummaryData
import com.prilevio.notralo.data.api.SellerCreateRequest
import com.prilevio.notralo.data.api.SellerIdentityType
import com.prilevio.notralo.data.api.TransactionLookupData
import com.prilevio.notralo.data.api.isValidSellerIdentity
import com.prilevio.notralo.data.api.normalizeSellerIdentity
import com.prilevio.notralo.data.repository.AuthRepository
import com.prilevio.notralo.data.repository.ProtectedHome
import com.prilevio.notralo.ui.theme.NotraloBackground
import com.prilevio.notralo.ui.theme.NotraloNavy
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Where the shell asks Secure Access to start: the choice of ways in, or one of them directly.
 */
enum class AccessLaunchTarget { CHOOSE, MASTER, TRANSACTION, REGISTER, RECOVER_MASTER, RECOVER_TRANSACTION }

/**
 * The form Secure Access shows while no session is open; each launch target opens the mode of
 * the same name.
 */
enum class AccessMode { CHOOSE, MASTER, TRANSACTION, REGISTER, RECOVER_MASTER, RECOVER_TRANSACTION }

/**
 * Plain setters, so the suspend actions can write the states they are handed.
 */
internal fun setHome(home: MutableState<ProtectedHome?>, value: ProtectedHome?) { home.value = value }
internal fun setMode(mode: MutableState<AccessMode>, value: AccessMode) { mode.value = value }
internal fun setMessage(message: MutableState<String?>, value: String?) { message.value = value }
internal fun setShowCreateShop(showCreateShop: MutableState<Boolean>, value: Boolean) { showCreateShop.value = value }
internal fun setReferralBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
internal fun setReferralMessage(message: MutableState<String?>, value: String?) { message.value = value }
internal fun setReferralMaster(master: MutableState<ProtectedHome?>, value: ProtectedHome.Master) { master.value = value }

/**
 * The phone in international form: the country's dial code, then the local number without its
 * leading 0.
 */
internal fun internationalPhone(country: CountryData, phone: String): String =
    "+" + country.dial.filter(Char::isDigit) + phone.filter(Char::isDigit).removePrefix("0")

/**
 * Amounts are in minor units, so 12345 shows as "GHS 123.45". Locale.US keeps a dot as the decimal
 * mark whatever the device locale is.
 */
private fun pesewas(amount: Long, currency: String = "GHS"): String =
    "$currency ${"%.2f".format(Locale.US, amount / 100.0)}"

/**
 * Shows the transaction view, the Master dashboard or the sign-in forms, depending on home.
 */
@Composable
fun AccessScreen(repository: AuthRepository, modifier: Modifier, launchTarget: AccessLaunchTarget) {
    val scope = rememberCoroutineScope()
    val home = remember { mutableStateOf<ProtectedHome?>(null) }
    // valueOf throws if AccessMode lacks a name from AccessLaunchTarget, so both enums must keep
    // the same names.
    val mode = remember { mutableStateOf(AccessMode.valueOf(launchTarget.name)) }
    val message = remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // True while the stored session is restored, so no form flashes before a signed-in home.
    var restoring by remember { mutableStateOf(true) }
    var countries by remember { mutableStateOf<List<CountryData>>(emptyList()) }
    var documents by remember { mutableStateOf<List<LegalDocumentData>>(emptyList()) }

    // Runs one action; what it throws is shown as the error, and busy is cleared either way.
    val run: (suspend () -> Unit) -> Unit = { action ->
        scope.launch {
            // The old error and message are cleared first, so an earlier result is never shown
            // beside a new one.
            busy = true
            error = null
            setMessage(message, null)
            try {
                action()
            } catch (e: Exception) {
                error = e.message
            } finally {
                busy = false
            }
        }
    }

    // Runs once. The stored session is restored before countries and legal documents load. If any
    // step throws, the later steps are skipped and the exception's message is shown as the error.
    LaunchedEffect(Unit) {
        try {
            restoreHome(repository, home)
            countries = repository.countries()
            documents = repository.legalDocuments()
        } catch (e: Exception) {
            error = e.message
        } finally {
            // Cleared even on failure, so the forms still appear when nothing could be restored.
            restoring = false
        }
    }

    // A form's error belongs to the mode it was shown in.
    LaunchedEffect(mode.value) { error = null }

    Column(modifier = modifier.fillMaxSize().background(NotraloBackground)) {
        message.value?.let { Text(it, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = NotraloNavy) }
        error?.let { Text(it, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = MaterialTheme.colorScheme.error) }
        // A null home shows the forms only once restoring is over, so nothing flashes before a
        // restored session appears.
        when (val current = home.value) {
            is ProtectedHome.Transaction -> {
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(current.data.title, modifier = Modifier.weight(1f).padding(8.dp), fontWeight = FontWeight.Bold, color = NotraloNavy)
                    // Signing out goes through run, so it shares the busy flag and its failure
                    // shows as the error.
                    TextButton(onClick = { run { logoutToChoose(repository, home, mode) } }, enabled = !busy) { Text("Sign out") }
                }
                TransactionLifecycleScreen(
                    repository = repository,
                    initial = current.data,
                    onSessionEnded = {
                        setHome(home, null)
                        setMode(mode, AccessMode.TRANSACTION)
                    },
                    modifier = Modifier.weight(1f),
                )
            }
            is ProtectedHome.Master -> MasterDashboard(repository, current, home, mode, message, countries, documents, busy, run)
            null -> if (!restoring) AccessForms(repository, home, mode, message, countries, documents, busy, run)
        }
    }
}

/**
 * The ways in while no session is open. Only the fields of the current mode are shown; the
 * email, phone and new-code fields shared by registration and recovery keep their text when the
 * mode changes.
 */
@Composable
private fun ColumnScope.AccessForms(
    repository: AuthRepository,
    home: MutableState<ProtectedHome?>,
    mode: MutableState<AccessMode>,
    message: MutableState<String?>,
    countries: List<CountryData>,
    documents: List<LegalDocumentData>,
    busy: Boolean,
    run: (suspend () -> Unit) -> Unit,
) {
    // These states live only while the forms are composed. Once a session opens and home is set,
    // all typed text is dropped.
    val code = remember { mutableStateOf("") }
    val transactionCode = remember { mutableStateOf("") }
    val displayName = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val newMasterCode = remember { mutableStateOf("") }
    val confirmMasterCode = remember { mutableStateOf("") }
    // A non-null recoveryId switches RECOVER_MASTER from the request step to the reset step.
    val recoveryId = remember { mutableStateOf<String?>(null) }
    val verificationCode = remember { mutableStateOf("") }
    val transactionId = remember { mutableStateOf("") }
    // Defaults to buyer, and only buyer or seller can be picked.
    val role = remember { mutableStateOf("buyer") }
    val idsEmail = remember { mutableStateOf("") }
    var country by remember { mutableStateOf<CountryData?>(null) }
    var accepted by remember { mutableStateOf(false) }
    var mismatch by remember { mutableStateOf(false) }
    // A mismatch warning from one form is not carried into another mode.
    LaunchedEffect(mode.value) { mismatch = false }
    // The country the user picked, or else Ghana, or else the first listed. It is null only while
    // no countries are loaded, and the buttons that need it stay disabled then.
    val selected = country ?: countries.firstOrNull { it.iso == "GH" } ?: countries.firstOrNull()

    Column(
        modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (mode.value != AccessMode.CHOOSE) {
            // Going back also clears the message left by the last action.
            TextButton(onClick = { setMode(mode, AccessMode.CHOOSE); setMessage(message, null) }) { Text("← All ways in") }
        }
        // The mismatch warning sits above every form, since both REGISTER and the reset step set
        // it.
        if (mismatch) Text("The Master Codes do not match.", color = MaterialTheme.colorScheme.error)
        when (mode.value) {
            AccessMode.CHOOSE -> {
                Text("Secure Access", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = NotraloNavy)
                Button(onClick = { setMode(mode, AccessMode.MASTER) }, modifier = Modifier.fillMaxWidth()) { Text("Sign in with Master Code") }
                Button(onClick = { setMode(mode, AccessMode.TRANSACTION) }, modifier = Modifier.fillMaxWidth()) { Text("Sign in with transaction code") }
                OutlinedButton(onClick = { setMode(mode, AccessMode.REGISTER) }, modifier = Modifier.fillMaxWidth()) { Text("Create Master account") }
                OutlinedButton(onClick = { setMode(mode, AccessMode.RECOVER_MASTER) }, modifier = Modifier.fillMaxWidth()) { Text("Forgot Master Code") }
                OutlinedButton(onClick = { setMode(mode, AccessMode.RECOVER_TRANSACTION) }, modifier = Modifier.fillMaxWidth()) { Text("Recover transaction code or IDs") }
            }
            AccessMode.MASTER -> {
                Text("Master Code sign-in", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = NotraloNavy)
                SecretField("Master Code", code)
                // Disabled while the code is blank, so an empty code is never sent.
                Button(
                    onClick = { run { loginMasterAction(repository, code, home) } },
                    enabled = !busy && code.value.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Sign in") }
                // The recovery form keeps the email and phone typed in registration, because those
                // states are shared.
                TextButton(onClick = { setMode(mode, AccessMode.RECOVER_MASTER) }) { Text("Forgot Master Code") }
            }
            AccessMode.TRANSACTION -> {
                Text("Transaction code sign-in", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = NotraloNavy)
                SecretField("Transaction access code", transactionCode)
                Button(
                    onClick = { run { loginWithTransactionCode(repository, transactionCode, home) } },
                    enabled = !busy && transactionCode.value.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Open transaction") }
            }
            AccessMode.REGISTER -> {
                Text("Create Master account", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = NotraloNavy)
                OutlinedTextField(displayName.value, { displayName.value = it }, label = { Text("Display name") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(email.value, { email.value = it }, label = { Text("Email") }, modifier = Modifier.fillMaxWidth())
                // Picking a country stores it. Until then, selected falls back as described above.
                CountryPicker(countries, selected) { country = it }
                OutlinedTextField(phone.value, { phone.value = it }, label = { Text("WhatsApp number") }, modifier = Modifier.fillMaxWidth())
                SecretField("New Master Code", newMasterCode)
                SecretField("Confirm Master Code", confirmMasterCode)
                LegalDocuments(documents, accepted) { accepted = it }
                Button(
                    onClick = {
                        // The confirm field is checked here, since registerMasterAction sends only
                        // the new code.
                        mismatch = newMasterCode.value != confirmMasterCode.value
                        if (!mismatch && selected != null) run {
                            registerMasterAction(repository, selected, displayName, email, phone, newMasterCode, confirmMasterCode, home)
                        }
                    },
                    enabled = !busy && accepted && selected != null,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Create account") }
            }
            AccessMode.RECOVER_MASTER -> {
                Text("Recover Master Code", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = NotraloNavy)
                if (recoveryId.value == null) {
                    OutlinedTextField(email.value, { email.value = it }, label = { Text("Email") }, modifier = Modifier.fillMaxWidth())
                    CountryPicker(countries, selected) { country = it }
                    OutlinedTextField(phone.value, { phone.value = it }, label = { Text("WhatsApp number") }, modifier = Modifier.fillMaxWidth())
                    Button(
                        onClick = { if (selected != null) run { startMasterRecoveryAction(repository, selected, email, phone, recoveryId, message) } },
                        enabled = !busy && selected != null,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Send verification code") }
                } else {
                    OutlinedTextField(
                        verificationCode.value, { verificationCode.value = it },
                        label = { Text("Verification code") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    SecretField("New Master Code", newMasterCode)
                    SecretField("Confirm Master Code", confirmMasterCode)
                    // The reset step needs no country. It relies on the recoveryId from the first
                    // step.
                    Button(
                        onClick = {
                            mismatch = newMasterCode.value != confirmMasterCode.value
                            if (!mismatch) run {
                                resetMasterCodeAction(repository, recoveryId, verificationCode, newMasterCode, confirmMasterCode, mode, message)
                            }
                        },
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Reset Master Code") }
                }
            }
            AccessMode.RECOVER_TRANSACTION -> {
                Text("Recover transaction code", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = NotraloNavy)
                OutlinedTextField(transactionId.value, { transactionId.value = it }, label = { Text("Transaction ID") }, modifier = Modifier.fillMaxWidth())
                // Plain text buttons act as a two-way choice, and the chosen role is shown in
                // bold.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("I am the")
                    listOf("buyer", "seller").forEach { option ->
                        TextButton(onClick = { role.value = option }) {
                            Text(option, fontWeight = if (role.value == option) FontWeight.Bold else FontWeight.Normal)
                        }
                    }
                }
                OutlinedTextField(email.value, { email.value = it }, label = { Text("Email on the transaction") }, modifier = Modifier.fillMaxWidth())
                // Uses the shared email field, so text typed for registration or Master recovery
                // shows up here too.
                Button(
                    onClick = { run { recoverTransactionAction(repository, transactionId, role, email, message) } },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Send transaction code") }
                // IDs recovery has its own email field and request, separate from code recovery
                // above.
                Text("Recover transaction IDs", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = NotraloNavy)
                OutlinedTextField(idsEmail.value, { idsEmail.value = it }, label = { Text("Email for transaction IDs") }, modifier = Modifier.fillMaxWidth())
                Button(
                    onClick = { run { recoverTransactionIdsAction(repository, idsEmail, message) } },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Send transaction IDs") }
            }
        }
    }
}

/**
 * The Master's home: account, shop, referrals and transactions, with the screens a Master opens
 * from here. An opened transaction or tool replaces the dashboard until its back button.
 */
@Composable
private fun ColumnScope.MasterDashboard(
    repository: AuthRepository,
    master: ProtectedHome.Master,
    home: MutableState<ProtectedHome?>,
    mode: MutableState<AccessMode>,
    message: MutableState<String?>,
    countries: List<CountryData>,
    documents: List<LegalDocumentData>,
    busy: Boolean,
    run: (suspend () -> Unit) -> Unit,
) {
    // While set, the opened transaction replaces the dashboard. Clearing it returns to the list.
    val activeTransaction = remember { mutableStateOf<TransactionLookupData?>(null) }
    // Holds one of the keys matched below. Any other value shows only the back button.
    var tool by remember { mutableStateOf<String?>(null) }
    // The inbox reports its unread count here; the Notifications entry shows it.
    var unread by remember { mutableStateOf<Int?>(null) }
    val showCreateShop = remember { mutableStateOf(false) }
    val showChangeMasterCode = remember { mutableStateOf(false) }
    val currentMasterCode = remember { mutableStateOf("") }
    val newMasterCode = remember { mutableStateOf("") }
    val confirmMasterCode = remember { mutableStateOf("") }
    // Referral actions have their own busy flag and message, apart from run's.
    val referralBusy = remember { mutableStateOf(false) }
    val referralMessage = remember { mutableStateOf<String?>(null) }
    var mismatch by remember { mutableStateOf(false) }
    // Referral actions are launched here, not through run, so they neither set nor clear the
    // shared busy flag and error.
    val scope = rememberCoroutineScope()
    val account = master.data.masterAccount
    val shop = master.data.shop
    val transactions = master.data.transactions
    // Token expiry inside a hosted screen returns to the Master Code sign-in.
    val sessionEnded = {
        setHome(home, null)
        setMode(mode, AccessMode.MASTER)
    }

    val opened = activeTransaction.value
    // Returning early keeps the dashboard's remembered state, so the back button finds it as it
    // was.
    if (opened != null) {
        TextButton(onClick = { activeTransaction.value = null }) { Text("← Master Dashboard") }
        TransactionLifecycleScreen(repository, opened, sessionEnded, Modifier.weight(1f))
        return
    }
    if (tool != null) {
        TextButton(onClick = { tool = null }) { Text("← Master Dashboard") }
        val toolModifier = Modifier.weight(1f)
        when (tool) {
            "seller" -> SellerToolsScreen(repository, toolModifier)
            "wallet" -> WalletScreen(repository, toolModifier)
            "notifications" -> NotificationInboxScreen(repository, toolModifier, onUnreadChanged = { unread = it }, onSessionExpired = sessionEnded)
            "support" -> SupportScreen(repository, toolModifier)
            "privacy" -> PrivacyRequestsScreen(repository, toolModifier)
            "clear" -> ClearLocalDataScreen(repository, toolModifier) {
                setHome(home, null)
                setMode(mode, AccessMode.CHOOSE)
            }
        }
        return
    }

    LazyColumn(
        modifier = Modifier.weight(1f).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Master Dashboard", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = NotraloNavy)
                Text(account.displayName, fontWeight = FontWeight.Bold)
                Text(account.email)
                Text(account.phone)
                Row {
                    TextButton(onClick = { run { refreshMasterHome(repository, home) } }, enabled = !busy) { Text("Refresh") }
                    // Only toggles the form. Typed codes stay in their states while it is hidden.
                    TextButton(onClick = { showChangeMasterCode.value = !showChangeMasterCode.value }) { Text("Change Master Code") }
                    TextButton(onClick = { run { logoutToMaster(repository, home, mode) } }, enabled = !busy) { Text("Sign out") }
                }
            }
        }
        // Items are added conditionally inside the LazyColumn, so hidden sections take no row.
        if (showChangeMasterCode.value) item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SecretField("Current Master Code", currentMasterCode)
                SecretField("New Master Code", newMasterCode)
                SecretField("Confirm new Master Code", confirmMasterCode)
                if (mismatch) Text("The Master Codes do not match.", color = MaterialTheme.colorScheme.error)
                // The confirm field is compared on the device before anything is sent.
                Button(
                    onClick = {
                        mismatch = newMasterCode.value != confirmMasterCode.value
                        if (!mismatch) run {
                            submitChangeMasterCode(repository, currentMasterCode, newMasterCode, confirmMasterCode, home, showChangeMasterCode, mode, message)
                        }
                    },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Save new Master Code") }
            }
        }
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (shop != null) {
                        Text("Shop: ${shop.displayName}", fontWeight = FontWeight.Bold, color = NotraloNavy)
                        Text("${shop.productCount} products · /${shop.slug}")
                        // No currency is passed, so the amount is labelled GHS.
                        Text("Available to withdraw: ${pesewas(shop.availableToWithdraw)}")
                        Row {
                            TextButton(onClick = { tool = "seller" }) { Text("Seller tools") }
                            TextButton(onClick = { tool = "wallet" }) { Text("Wallet and PIN") }
                        }
                    } else {
                        Text("No shop yet", fontWeight = FontWeight.Bold, color = NotraloNavy)
                        TextButton(onClick = { setShowCreateShop(showCreateShop, !showCreateShop.value) }) { Text("Create a shop") }
                    }
                }
            }
        }
        // The form is offered only while the account has no shop.
        if (shop == null && showCreateShop.value) item {
            CreateShopForm(repository, account.displayName, account.email, countries, documents, home, showCreateShop, message, busy, run)
        }
        val referrals = master.referrals
        // Referrals appear only with a shop and a loaded referral summary.
        if (shop != null && referrals != null) item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Referrals", fontWeight = FontWeight.Bold, color = NotraloNavy)
                    Text("Referral code: ${referrals.referralCode ?: "none"}")
                    Text("${referrals.referredSellersCount} referred sellers · ${referrals.effectiveRatePercent}%")
                    Text("Commission earned: ${pesewas(referrals.totalCommissionEarned)}")
                    Text("Pending: ${pesewas(referrals.pendingCommission)} · Available: ${pesewas(referrals.availableBalance)}")
                    referralMessage.value?.let { Text(it, color = NotraloNavy) }
                    Row {
                        TextButton(onClick = { scope.launch { referralRefresh(repository, referralBusy, referralMessage, home) } }, enabled = !referralBusy.value) { Text("Refresh referrals") }
                        TextButton(onClick = { scope.launch { referralWithdraw(repository, referralBusy, referralMessage, home) } }, enabled = !referralBusy.value) { Text("Withdraw commission") }
                    }
                }
            }
        }
        item {
            Column {
                Row {
                    // No count is shown until the inbox has reported one.
                    TextButton(onClick = { tool = "notifications" }) { Text("Notifications" + (unread?.let { " ($it unread)" } ?: "")) }
                    TextButton(onClick = { tool = "support" }) { Text("Support") }
                }
                Row {
                    TextButton(onClick = { tool = "privacy" }) { Text("Privacy requests") }
                    TextButton(onClick = { tool = "clear" }) { Text("Clear local data") }
                }
            }
        }
        item { Text("Transactions (${transactions.size})", fontWeight = FontWeight.Bold, color = NotraloNavy) }
        items(
            count = transactions.size,
            key = ItemKey({ (this as MasterTransactionSummaryData).id }, transactions),
            contentType = NoContentType,
        ) { index ->
            val transaction = transactions[index]
            Card(modifier = Modifier.fillMaxWidth()) {
                Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(transaction.title, fontWeight = FontWeight.Bold)
                        Text("${transaction.id} · ${transaction.role} · ${transaction.status}")
                        // Each transaction is formatted in its own currency, not the GHS default.
                        Text(pesewas(transaction.amount, transaction.currency))
                    }
                    // Goes through run, so a failed open shows as the error and the dashboard
                    // stays.
                    TextButton(onClick = { run { openTransaction(repository, transaction.id, activeTransaction) } }, enabled = !busy) { Text("Open") }
                }
            }
        }
    }
}

/**
 * The shop is created on the Master account; the identity number is checked and normalised by
 * SellerIdentityRules before anything is sent.
 */
@Composable
private fun CreateShopForm(
    repository: AuthRepository,
    masterName: String,
    masterEmail: String,
    countries: List<CountryData>,
    documents: List<LegalDocumentData>,
    home: MutableState<ProtectedHome?>,
    showCreateShop: MutableState<Boolean>,
    message: MutableState<String?>,
    busy: Boolean,
    run: (suspend () -> Unit) -> Unit,
) {
    // Shop fields start empty except the seller name and email, which are prefilled from the
    // Master account and can be edited.
    var displayName by remember { mutableStateOf("") }
    var sellerName by remember { mutableStateOf(masterName) }
    var email by remember { mutableStateOf(masterEmail) }
    var phone by remember { mutableStateOf("") }
    var country by remember { mutableStateOf<CountryData?>(null) }
    // Ghana Card is the starting identity type.
    var identityType by remember { mutableStateOf(SellerIdentityType.GHANA_CARD) }
    var identityNumber by remember { mutableStateOf("") }
    var referralCode by remember { mutableStateOf("") }
    // The PINs are MutableStates because SecretField takes the state itself.
    val pin = remember { mutableStateOf("") }
    val pinConfirm = remember { mutableStateOf("") }
    var accepted by remember { mutableStateOf(false) }
    var identityError by remember { mutableStateOf(false) }
    // Same fallback as the access forms: the picked country, then Ghana, then the first listed.
    val selected = country ?: countries.firstOrNull { it.iso == "GH" } ?: countries.firstOrNull()

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(displayName, { displayName = it }, label = { Text("Shop name") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(sellerName, { sellerName = it }, label = { Text("Seller name") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(email, { email = it }, label = { Text("Shop email") }, modifier = Modifier.fillMaxWidth())
        CountryPicker(countries, selected) { country = it }
        OutlinedTextField(phone, { phone = it }, label = { Text("Shop phone") }, modifier = Modifier.fillMaxWidth())
        Row(verticalAlignment = Alignment.CenterVertically) {
            SellerIdentityType.entries.forEach { type ->
                TextButton(onClick = { identityType = type }) {
                    Text(type.label, fontWeight = if (identityType == type) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
        OutlinedTextField(identityNumber, { identityNumber = it }, label = { Text("${identityType.label} number") }, modifier = Modifier.fillMaxWidth())
        if (identityError) Text("Enter a valid ${identityType.label} number.", color = MaterialTheme.colorScheme.error)
        OutlinedTextField(referralCode, { referralCode = it }, label = { Text("Referral code (optional)") }, modifier = Modifier.fillMaxWidth())
        SecretField("Withdrawal PIN", pin, KeyboardType.NumberPassword)
        SecretField("Confirm withdrawal PIN", pinConfirm, KeyboardType.NumberPassword)
        LegalDocuments(documents, accepted) { accepted = it }
        Button(
            onClick = {
                identityError = !isValidSellerIdentity(identityType, identityNumber)
                if (!identityError && selected != null) {
                    // Text fields are trimmed, but the PINs are sent as typed, and a blank
                    // referral code becomes null. Acceptance lists the slug and version of every
                    // document shown.
                    val request = SellerCreateRequest(
                        displayName = displayName.trim(),
                        sellerName = sellerName.trim(),
                        email = email.trim(),
                        phone = internationalPhone(selected, phone),
                        phoneCountry = selected.iso,
                        identityType = identityType.apiValue,
                        identityNumber = normalizeSellerIdentity(identityType, identityNumber),
                        referralCode = referralCode.trim().ifBlank { null },
                        withdrawalPin = pin.value,
                        withdrawalPinConfirm = pinConfirm.value,
                        legalAcceptance = LegalAcceptanceRequest(true, documents.associate { it.slug to it.version }),
                    )
                    run { createShop(repository, request, home, showCreateShop, message) }
                }
            },
            enabled = !busy && accepted && selected != null,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Create shop") }
    }
}

/**
 * A masked single-line field. keyboardType lets PINs use a numeric pad.
 */
@Composable
private fun SecretField(label: String, state: MutableState<String>, keyboardType: KeyboardType = KeyboardType.Password) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * The button shows the selection, or a prompt while none is known. Choosing an item reports it and
 * closes the menu.
 */
@Composable
private fun CountryPicker(countries: List<CountryData>, selected: CountryData?, onSelect: (CountryData) -> Unit) {
    var open by remember { mutableStateOf(false) }
    OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
        Text(selected?.let { "${it.name} (${it.dial})" } ?: "Choose country")
    }
    DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
        countries.forEach { item ->
            DropdownMenuItem(text = { Text("${item.name} (${item.dial})") }, onClick = { onSelect(item); open = false })
        }
    }
}

/**
 * One checkbox accepts every listed document at once. The accepted flag is kept by the caller.
 */
@Composable
private fun LegalDocuments(documents: List<LegalDocumentData>, accepted: Boolean, onAccepted: (Boolean) -> Unit) {
    documents.forEach { Text("${it.title} (version ${it.version})", style = MaterialTheme.typography.bodySmall) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = accepted, onCheckedChange = onAccepted)
        Text("I accept the documents above")
    }
}
