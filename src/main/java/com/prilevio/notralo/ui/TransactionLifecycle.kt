/*
 * Shows one escrow transaction and runs the actions a user can take on it, with each change
 * arriving as a new server lookup written into the data state. Milestone, dispute, workflow and
 * refund actions share launchLifecycleCall: it sets the shared busy flag, runs the call under the
 * screen's Mutex and sends failures through lifecycleFailure. While the screen is started,
 * backgroundRefresh polls on a timer, but only when that Mutex is free and neither busy flag is
 * set, so a poll never overlaps such an action. Two error states keep failures apart: syncError
 * for lookups and error for actions. A session the server has dropped calls onSessionEnded instead
 * of showing a message. The TransactionLifecycle object exposes refresh and workflowSubmit under
 * its own name for other callers.
 */
package com.prilevio.notralo.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.prilevio.notralo.data.api.BankData
import com.prilevio.notralo.data.api.DisputeData
import com.prilevio.notralo.data.api.LifecycleMilestoneData
import com.prilevio.notralo.data.api.RefundWallet
import com.prilevio.notralo.data.api.RefundWithdrawalRequest
import com.prilevio.notralo.data.api.TransactionLookupData
import com.prilevio.notralo.data.api.WorkflowDispute
import com.prilevio.notralo.data.api.WorkflowRequest
import com.prilevio.notralo.data.repository.AuthRepository
import com.prilevio.notralo.ui.theme.NotraloBackground
import com.prilevio.notralo.ui.theme.NotraloNavy
import com.prilevio.notralo.ui.theme.NotraloOrange
import com.prilevio.notralo.ui.theme.NotraloText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Locale
import kotlin.math.roundToLong

// How long the background refresh waits between two lookups while the screen shows.
private const val BACKGROUND_REFRESH_MS = 15_000L

/**
 * The names the lifecycle fragments call; both point at the top-level functions below.
 */
object TransactionLifecycle {
    /**
     * The call is fully qualified because, inside the object, a plain refresh(...) would resolve
     * to this member and call itself forever. The same holds for workflowSubmit below.
     */
    suspend fun refresh(
        repository: AuthRepository,
        data: MutableState<TransactionLookupData?>,
        updatedCallback: State<((TransactionLookupData) -> Unit)?>,
        syncError: MutableState<String?>
    ) = com.prilevio.notralo.ui.refresh(repository, data, updatedCallback, syncError)

    /**
     * updatedCallback is non-null here, while refresh takes a nullable one. Compose's State is
     * declared with out variance, so this state still fits refresh's parameter.
     */
    fun workflowSubmit(
        repository: AuthRepository,
        data: MutableState<TransactionLookupData?>,
        updatedCallback: State<(TransactionLookupData) -> Unit>,
        syncError: MutableState<String?>,
        busyOutside: Boolean,
        scope: CoroutineScope,
        busy: MutableState<Boolean>,
        requestLock: Mutex,
        error: MutableState<String?>,
        sessionEndedCallback: State<() -> Unit>,
        request: WorkflowRequest,
        done: () -> Unit
    ) = com.prilevio.notralo.ui.workflowSubmit(
        repository, data, updatedCallback, syncError, busyOutside, scope, busy, requestLock, error,
        sessionEndedCallback, request, done
    )
}

/**
 * Looks the open transaction up again and shows the server's answer; a failure throws to the
 * caller and leaves the shown data as it was.
 */
internal suspend fun refresh(
    repository: AuthRepository,
    data: MutableState<TransactionLookupData?>,
    updatedCallback: State<((TransactionLookupData) -> Unit)?>,
    syncError: MutableState<String?>
) {
    // If this call throws, none of the assignments below run, so the shown data, syncError and the
    // callback stay untouched.
    val lookup = repository.refreshTransaction().data
    // The new lookup replaces the old one whole; the screen recomposes from this state.
    data.value = lookup
    // A successful lookup clears any "Not up to date" message left by an earlier failed round.
    syncError.value = null
    // Runs after data is already set, so a listener that reads data sees the new lookup.
    updatedCallback.value?.invoke(lookup)
}

// The screen seeds data with the transaction it opened, so a lookup is always there.
internal fun currentLookup(data: State<TransactionLookupData?>): TransactionLookupData = data.value!!

/**
 * Opening one milestone's extension form replaces any milestone stored before, so at most one
 * milestone extension form shows at a time.
 */
internal fun setExtensionMilestone(
    extensionMilestone: MutableState<LifecycleMilestoneData?>,
    milestone: LifecycleMilestoneData?
) {
    extensionMilestone.value = milestone
}

/**
 * A failed call ends the screen's session when the server has dropped it (the stored session is
 * gone by then); otherwise its message is shown. A call cancelled as the screen leaves is no failure.
 */
internal fun lifecycleFailure(
    repository: AuthRepository,
    exception: Exception,
    error: MutableState<String?>,
    sessionEndedCallback: State<() -> Unit>
) {
    // Rethrown before any state changes. Callers' finally blocks, such as the busy reset in
    // launchLifecycleCall, still run.
    if (exception is CancellationException) throw exception
    // hasSession is checked after the failure. If the stored session is gone, the screen is closed
    // through the latest onSessionEnded and no message is set; otherwise the exception's message,
    // or the fallback text, goes into error.
    if (!repository.hasSession()) sessionEndedCallback.value() else error.value = exception.message ?: "The request could not be completed."
}

/**
 * Runs one lifecycle call under the shared lock with the busy flag set; a tap while anything else
 * runs is ignored.
 */
internal fun launchLifecycleCall(
    repository: AuthRepository,
    busyOutside: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    requestLock: Mutex,
    error: MutableState<String?>,
    sessionEndedCallback: State<() -> Unit>,
    block: suspend () -> Unit
) {
    // busyOutside is a plain Boolean read when the tap happens. busy is set right below, before
    // the coroutine starts, so a second tap in the same frame already sees it and returns.
    if (busy.value || busyOutside) return
    busy.value = true
    // Clears the previous action's message as soon as a new action starts.
    error.value = null
    scope.launch {
        try {
            // The lock makes this call wait for a background round that holds it, and makes
            // background rounds skip while this call runs.
            requestLock.withLock { block() }
        } catch (exception: Exception) {
            // lifecycleFailure rethrows cancellation, so a screen leaving mid-call is not
            // reported; finally still clears busy.
            lifecycleFailure(repository, exception, error, sessionEndedCallback)
        } finally {
            // Runs on success, failure and cancellation alike, so the buttons never stay disabled
            // after a call ends.
            busy.value = false
        }
    }
}

/**
 * Sends one dispute workflow step; done runs once the server accepted it (the caller clears its
 * fields there), then the transaction is looked up again.
 */
internal fun workflowSubmit(
    repository: AuthRepository,
    data: MutableState<TransactionLookupData?>,
    updatedCallback: State<(TransactionLookupData) -> Unit>,
    syncError: MutableState<String?>,
    busyOutside: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    requestLock: Mutex,
    error: MutableState<String?>,
    sessionEndedCallback: State<() -> Unit>,
    request: WorkflowRequest,
    done: () -> Unit
) = launchLifecycleCall(repository, busyOutside, scope, busy, requestLock, error, sessionEndedCallback) {
    // If the server rejects the step, this throws, and neither done nor the refresh runs, so the
    // typed fields stay for another try.
    repository.workflowAction(request)
    // done runs before the refresh. If the lookup then fails, the fields are already cleared and
    // the lookup failure shows in error.
    done()
    // Runs inside the same lock, so no background round can write an older lookup between the step
    // and this one.
    refresh(repository, data, updatedCallback, syncError)
}

/**
 * Looks the transaction up every BACKGROUND_REFRESH_MS until cancelled. A round is skipped while a
 * call of the screen holds the lock or anything else is busy; a failed round shows in syncError,
 * and a session the server ended stops the loop through sessionEndedCallback.
 */
internal suspend fun backgroundRefresh(
    requestLock: Mutex,
    busy: MutableState<Boolean>,
    outsideBusyNow: State<Boolean>,
    repository: AuthRepository,
    data: MutableState<TransactionLookupData?>,
    updatedCallback: State<(TransactionLookupData) -> Unit>,
    syncError: MutableState<String?>,
    sessionEndedCallback: State<() -> Unit>
) {
    while (true) {
        // Waits first, so the first background lookup comes 15 seconds after the loop starts, not
        // at once.
        delay(BACKGROUND_REFRESH_MS)
        // The checks short-circuit, so tryLock is only tried when neither busy flag is set. The
        // lock is therefore never taken on a round that is then skipped.
        if (busy.value || outsideBusyNow.value || !requestLock.tryLock()) continue
        try {
            // Holds the lock for the whole lookup, so an action tapped meanwhile waits in withLock
            // until this round ends.
            refresh(repository, data, updatedCallback, syncError)
        } catch (cancelled: CancellationException) {
            // Lets cancellation end the loop instead of being shown as a sync error.
            throw cancelled
        } catch (exception: Exception) {
            // A failed round with no stored session means the server ended it; the screen is
            // closed and polling stops for good.
            if (!repository.hasSession()) {
                sessionEndedCallback.value()
                // finally still runs, so the lock is released before the loop exits.
                return
            }
            // The loop keeps going after other failures; the next successful round clears this
            // message through refresh.
            syncError.value = exception.message ?: "The transaction could not be refreshed."
        } finally {
            // Pairs only with a successful tryLock, since skipped rounds continue before the try.
            requestLock.unlock()
        }
    }
}

/**
 * Underscores become spaces and only the first letter is capitalised, so "request_extension"
 * becomes "Request extension".
 */
private fun words(value: String) = value.replace('_', ' ').replaceFirstChar { it.uppercase() }

/**
 * Minor units are divided by 100 and printed with two decimals. Locale.US keeps the point as
 * decimal separator on any device, so currency "X" with 12345 gives "X 123.45".
 */
private fun money(currency: String, minor: Long) = "$currency ${"%.2f".format(Locale.US, minor / 100.0)}"

// Reads an amount typed in cedis into minor units; null when it is not a number.
private fun minorUnits(text: String): Long? = text.trim().toDoubleOrNull()?.let { (it * 100).roundToLong() }

/**
 * The transaction a session opened: its details, milestones, disputes, refund wallet and activity,
 * with every action the server offers. Polls the server while the screen is on screen.
 */
@Composable
fun TransactionLifecycleScreen(
    repository: AuthRepository,
    initial: TransactionLookupData,
    onSessionEnded: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This scope is tied to the screen's composition, so calls launched from it are cancelled when
    // the screen leaves.
    val scope = rememberCoroutineScope()
    // A single lock shared by actions and background rounds on this screen.
    val requestLock = remember { Mutex() }
    // Keyed on the transaction id. The same id keeps the refreshed lookup even if a newer initial
    // is passed; a new id starts again from that initial. The states below are not keyed and carry
    // over.
    val data = remember(initial.transactionId) { mutableStateOf<TransactionLookupData?>(initial) }
    // Set by launchLifecycleCall for the length of an action; it disables the action buttons and
    // pauses polling.
    val busy = remember { mutableStateOf(false) }
    // Work outside the lifecycle calls (evidence downloads and uploads) that refreshes must wait for.
    val outsideBusy = remember { mutableStateOf(false) }
    // Messages from failed actions; a new action clears it.
    val error = remember { mutableStateOf<String?>(null) }
    // Messages from failed lookups, shown as "Not up to date".
    val syncError = remember { mutableStateOf<String?>(null) }
    // The screen reads data directly; nothing else listens for updates.
    val updatedCallback = rememberUpdatedState<(TransactionLookupData) -> Unit> { }
    // Keeps the newest onSessionEnded visible to coroutines launched before a recomposition.
    val sessionEndedCallback = rememberUpdatedState(onSessionEnded)
    // Which milestone, matched by id, has its extension form open; null means none.
    val extensionMilestone = remember { mutableStateOf<LifecycleMilestoneData?>(null) }
    // Which milestone, matched by id, has its dispute form open. This is separate from
    // transactionForm, so a transaction form and a milestone form can both be open.
    var disputeMilestone by remember { mutableStateOf<LifecycleMilestoneData?>(null) }
    // "request_extension" or "raise_dispute" while that form is open for the whole transaction.
    var transactionForm by remember { mutableStateOf<String?>(null) }
    // An action with its milestone, or with null for the whole transaction, waiting for the
    // confirm dialog; null means no dialog.
    var pending by remember { mutableStateOf<PendingAction?>(null) }
    // True while the payment panel replaces the transaction view.
    val showPayment = remember { mutableStateOf(false) }
    // Read on every composition, so the view always draws the latest lookup written to data.
    val lookup = currentLookup(data)

    // outsideBusy is read when launchCall is called, at tap time, so an evidence transfer running
    // then blocks the action.
    fun launchCall(block: suspend () -> Unit) =
        launchLifecycleCall(repository, outsideBusy.value, scope, busy, requestLock, error, sessionEndedCallback, block)

    // Built on each composition with the outside busy flag as it is now, then handed to each
    // WorkflowCard as its submit function.
    val submitWorkflow = WorkflowSubmitter(
        repository, data, updatedCallback, syncError, outsideBusy.value, scope, busy, requestLock, error,
        sessionEndedCallback
    )

    // Polls only while the screen is at least started; LifecycleObserverDisposable detaches the
    // observer when the screen leaves.
    val owner = LocalLifecycleOwner.current
    // Starts false, so nothing polls until the observer below reports a started lifecycle.
    var onScreen by remember { mutableStateOf(false) }
    DisposableEffect(owner) {
        // The observer reads the current state rather than the event, so any event leaves onScreen
        // at STARTED or above.
        val observer = LifecycleEventObserver { _, _ ->
            onScreen = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        }
        // A newly added observer receives events up to the lifecycle's current state, so onScreen
        // is set right away when the screen is already started.
        owner.lifecycle.addObserver(observer)
        // Keyed on owner, so a new lifecycle owner detaches the old observer and registers a new
        // one.
        LifecycleObserverDisposable(owner, observer)
    }
    if (onScreen) {
        // Composed only while onScreen is true; leaving this branch removes it from the
        // composition. outsideBusy goes in as state, not a Boolean, so each round can read it
        // fresh.
        BackgroundRefreshObserver(
            requestLock, busy, outsideBusy, repository, data, updatedCallback, syncError, sessionEndedCallback
        )
    }

    // Transaction-wide actions and milestone actions ask before they run.
    pending?.let { action ->
        AlertDialog(
            onDismissRequest = { pending = null },
            title = { Text(words(action.action)) },
            text = {
                Text(
                    action.milestone?.let { "Apply this to milestone ${it.position}, \"${it.title}\"?" }
                        ?: "Apply this to the whole transaction?"
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    pending = null
                    launchCall { performPendingAction(action, repository, data, updatedCallback, syncError) }
                }) { Text("Confirm") }
            },
            dismissButton = { TextButton(onClick = { pending = null }) { Text("Cancel") } },
        )
    }

    // The buyer pays in the creation screen's panel; once verified it refreshes this view and closes.
    if (showPayment.value) {
        // While the panel shows, back returns to the transaction view instead of leaving the
        // screen.
        BackHandler { setShowPayment(showPayment, false) }
        Column(
            modifier.fillMaxSize().background(NotraloBackground).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            TextButton(onClick = { setShowPayment(showPayment, false) }) { Text("← Transaction") }
            // Gets the data state and the showPayment flag, so the panel can write a new lookup
            // and hide itself.
            PaymentPanel(repository, lookup, data, showPayment)
        }
        // Stops here, so the transaction view is not drawn. The confirm dialog and background
        // polling above are composed before this point and stay active.
        return
    }

    // Its scroll state is only remembered while this branch is composed, so coming back from
    // payment starts the view at the top.
    Column(
        modifier
            .fillMaxSize()
            .background(NotraloBackground)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Surface(shape = RoundedCornerShape(20.dp), color = NotraloNavy) {
            Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The header shows the id, title, amount, status and role as the server sent them;
                // status passes through words.
                Text(lookup.transactionId, color = Color(0xFFD7E7F5), style = MaterialTheme.typography.labelMedium)
                Text(lookup.title, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Text(money(lookup.currency, lookup.amount), color = Color.White, style = MaterialTheme.typography.titleMedium)
                Text("Status: ${words(lookup.status)}", color = Color.White)
                Text("You are the ${lookup.role}", color = Color(0xFFD7E7F5))
                // The fee line appears only when a fee above zero was charged.
                if (lookup.escrowFeeCharged > 0) {
                    Text("Escrow fee: ${money(lookup.currency, lookup.escrowFeeCharged)}", color = Color(0xFFD7E7F5))
                }
                // Deadlines are shown as the server's strings, without parsing.
                lookup.deliveryDeadline?.let { Text("Delivery deadline: $it", color = Color(0xFFD7E7F5)) }
                lookup.inspectionDeadline?.let { Text("Inspection deadline: $it", color = Color(0xFFD7E7F5)) }
                // Shows the transaction-wide extension request with the server's status, for
                // example "Pending" for "pending".
                lookup.pendingExtension?.let {
                    Text("Extension of ${it.requestedDays} day(s): ${words(it.status)}", color = Color(0xFFD7E7F5))
                }
            }
        }
        // A manual refresh reports into syncError, not error, like the background rounds.
        OutlinedButton(onClick = {
            // A plain refresh takes no lock, so it may overlap a running call.
            scope.launch {
                try {
                    // Runs outside launchLifecycleCall, so it neither sets busy nor clears error.
                    refreshTransactionOnce(repository, data, updatedCallback, syncError)
                } catch (exception: Exception) {
                    // A lost session closes the screen; cancellation is rethrown by
                    // lifecycleFailure and ends this coroutine quietly.
                    lifecycleFailure(repository, exception, syncError, sessionEndedCallback)
                }
            }
        }) { Text("Refresh") }
        // Lookup failures and action failures show as separate lines, so both can show at once.
        syncError.value?.let { Text("Not up to date: $it", color = MaterialTheme.colorScheme.error) }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The buyer funds an unpaid escrow, and each milestone the server marks as due.
        if (lookup.role == "buyer" && (lookup.status == "created" || lookup.milestones.any { it.paymentDue })) {
            // Shown to a buyer while the status is "created" or any milestone has paymentDue set;
            // disabled while an action runs.
            Button(
                onClick = { setShowPayment(showPayment, true) },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = NotraloOrange, contentColor = NotraloNavy),
            ) { Text("Pay now", fontWeight = FontWeight.Bold) }
        }

        // Single payments carry their actions on the transaction; milestone ones carry them per milestone.
        ActionButtons(lookup.availableActions, busy.value) { action ->
            when (action) {
                "request_extension", "raise_dispute" -> transactionForm = action
                else -> pending = PendingAction(action, null)
            }
        }
        // Only these two values open a form; null or any other value shows none.
        when (transactionForm) {
            "request_extension" -> ExtensionForm(busy.value, onCancel = { transactionForm = null }) { days ->
                launchCall {
                    requestTransactionExtension(repository, data, updatedCallback, syncError, days)
                    // Reached only if the request and its follow-up succeed. On failure the block
                    // throws first and the form stays open with its days.
                    transactionForm = null
                }
            }
            "raise_dispute" -> DisputeForm(busy.value, onCancel = { transactionForm = null }) { reason, category, outcome ->
                launchCall {
                    raiseTransactionDisputeAndRefresh(repository, reason, category, outcome, data, updatedCallback, syncError)
                    // As with the extension form, a failed dispute keeps the form and its text
                    // open.
                    transactionForm = null
                }
            }
        }

        // Creation details come before the milestone cards.
        EscrowCreationDetails(lookup)

        // One card per milestone in the server's order, each with its own deadlines, pending
        // extension and action buttons.
        lookup.milestones.forEach { milestone ->
            Surface(shape = RoundedCornerShape(20.dp), color = Color.White) {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    EscrowMilestoneHeading(milestone, lookup.currency)
                    milestone.deliveryDeadline?.let { Text("Delivery deadline: $it", color = NotraloText) }
                    milestone.inspectionDeadline?.let { Text("Inspection deadline: $it", color = NotraloText) }
                    milestone.pendingExtension?.let {
                        Text("Extension of ${it.requestedDays} day(s): ${words(it.status)}", color = NotraloText)
                    }
                    // The two form actions open forms here; every other action goes to the confirm
                    // dialog with this milestone attached.
                    ActionButtons(milestone.availableActions, busy.value) { action ->
                        when (action) {
                            "request_extension" -> setExtensionMilestone(extensionMilestone, milestone)
                            "raise_dispute" -> disputeMilestone = milestone
                            else -> pending = PendingAction(action, milestone)
                        }
                    }
                    // Compared by id, not by object, so the form stays open when a refresh
                    // replaces the milestone objects.
                    if (extensionMilestone.value?.id == milestone.id) {
                        ExtensionForm(busy.value, onCancel = { clearExtensionMilestone(extensionMilestone) }) { days ->
                            launchCall {
                                requestMilestoneExtension(repository, milestone, days, data, updatedCallback, syncError)
                                // Cleared only after success, so a failed request keeps the form
                                // and its typed days.
                                clearExtensionMilestone(extensionMilestone)
                            }
                        }
                    }
                    // Also matched by id, so a refresh keeps this dispute form open.
                    if (disputeMilestone?.id == milestone.id) {
                        DisputeForm(busy.value, onCancel = { disputeMilestone = null }) { reason, category, outcome ->
                            launchCall {
                                raiseMilestoneDisputeAndRefresh(
                                    repository, milestone, reason, category, outcome, data, updatedCallback, syncError
                                )
                                // Reached only after the dispute call returns; a failure leaves
                                // the form open.
                                disputeMilestone = null
                            }
                        }
                    }
                }
            }
        }

        // Each dispute card's action runs through launchCall, so its buttons share the busy flag
        // and the lock.
        lookup.disputes.forEach { dispute ->
            DisputeCard(dispute, busy.value) { action, response, done ->
                launchCall {
                    repository.disputeAction(lookup.transactionId, dispute.id, action, response)
                    // Clears the card's response text only after the server took the action.
                    done()
                    refreshTransactionAfterSubmit(repository, data, updatedCallback, syncError)
                }
            }
        }

        // Workflow cards, evidence, continuation and wallet appear only when the lookup carries a
        // workflow.
        lookup.workflow?.let { workflow ->
            workflow.disputes.forEach { dispute ->
                WorkflowCard(lookup.transactionId, lookup.currency, dispute, busy.value, submitWorkflow)
                // Gets only the evidence whose disputeId matches this dispute. It also gets
                // outsideBusy, the flag that pauses polling and blocks new actions.
                DisputeEvidenceSection(
                    repository,
                    lookup.transactionId,
                    lookup.role,
                    dispute,
                    workflow.evidence.filter { it.disputeId == dispute.id },
                    outsideBusy,
                ) { refreshTransactionAfterSubmit(repository, data, updatedCallback, syncError) }
            }
            // Shows what happens after the dispute; " · decide by" is added only when there is a
            // deadline.
            workflow.continuation?.let { continuation ->
                Text(
                    "After the dispute: ${words(continuation.state)}" +
                        (continuation.deadline?.let { " · decide by $it" } ?: ""),
                    color = NotraloText,
                )
            }
            // The refund wallet card appears only when the workflow carries a buyer wallet.
            workflow.buyerWallet?.let { wallet ->
                RefundWalletCard(repository, lookup.currency, wallet, busy.value, error) { bankCode, number, name, quoteId, done ->
                    launchCall {
                        // The card's done clears its account fields; it is passed on with the
                        // request built from the chosen bank and quote.
                        refundWithdrawal(
                            repository,
                            RefundWithdrawalRequest(lookup.transactionId, bankCode, number, name, quoteId),
                            done,
                            data,
                            updatedCallback,
                            syncError,
                        )
                    }
                }
            }
        }

        // The activity timeline comes last in the view.
        EscrowActivityTimeline(lookup)
    }
}

/**
 * One full-width button per action string, in the server's order. All are disabled while busy, and
 * an empty list draws nothing.
 */
@Composable
private fun ActionButtons(actions: List<String>, busy: Boolean, onAction: (String) -> Unit) {
    actions.forEach { action ->
        Button(
            onClick = { onAction(action) },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = NotraloNavy),
        ) { Text(words(action)) }
    }
}

@Composable
private fun ExtensionForm(busy: Boolean, onCancel: () -> Unit, onSend: (Int) -> Unit) {
    // Kept only while the form is composed, so closing and reopening the form starts empty.
    var days by remember { mutableStateOf("") }
    // Non-digits are dropped as typed, so "3a" becomes "3".
    OutlinedTextField(
        value = days,
        onValueChange = { days = it.filter(Char::isDigit) },
        label = { Text("Extra days") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Enabled only when not busy and the text is not empty; the text then holds only digits
        // when parsed.
        Button(onClick = { onSend(days.toInt()) }, enabled = !busy && days.isNotEmpty()) { Text("Send extension request") }
        TextButton(onClick = onCancel) { Text("Cancel") }
    }
}

@Composable
private fun DisputeForm(busy: Boolean, onCancel: () -> Unit, onSend: (String, String, String) -> Unit) {
    // Reason starts empty and must be non-blank to send.
    var reason by remember { mutableStateOf("") }
    // Category and outcome start as "other" and are free text, sent as typed after trimming.
    var category by remember { mutableStateOf("other") }
    var outcome by remember { mutableStateOf("other") }
    OutlinedTextField(reason, { reason = it }, label = { Text("What went wrong?") }, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(category, { category = it }, label = { Text("Category") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(outcome, { outcome = it }, label = { Text("Requested outcome") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // All three values are trimmed, so a reason of "  late  " is sent as "late".
        Button(onClick = { onSend(reason.trim(), category.trim(), outcome.trim()) }, enabled = !busy && reason.isNotBlank()) {
            Text("Open dispute")
        }
        TextButton(onClick = onCancel) { Text("Cancel") }
    }
}

@Composable
private fun DisputeCard(dispute: DisputeData, busy: Boolean, onAction: (String, String?, () -> Unit) -> Unit) {
    // Keyed on the dispute id, so a different dispute drawn at this position starts with an empty
    // response.
    var response by remember(dispute.id) { mutableStateOf("") }
    Surface(shape = RoundedCornerShape(20.dp), color = Color.White) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The title shows the dispute id and its status through words.
            Text("Dispute ${dispute.id} · ${words(dispute.status)}", fontWeight = FontWeight.Bold, color = NotraloNavy)
            Text(dispute.reason, color = NotraloText)
            Text(
                "Opened by the ${dispute.openedByRole} · ${words(dispute.category)} · wants ${words(dispute.requestedOutcome)}",
                style = MaterialTheme.typography.bodySmall,
            )
            dispute.resolution?.let { Text("Resolution: $it", color = NotraloText) }
            // Shown only while escalatedToAdmin is true.
            if (dispute.escalatedToAdmin) Text("Notralo support is reviewing this dispute.", style = MaterialTheme.typography.bodySmall)
            // Earlier responses are listed in the server's order, each with its actor's role.
            dispute.responses.forEach { Text("${words(it.actorRole)}: ${it.response}", color = NotraloText) }
            // The response field appears only when the server offers "respond".
            if ("respond" in dispute.availableActions) {
                OutlinedTextField(response, { response = it }, label = { Text("Your response") }, modifier = Modifier.fillMaxWidth())
            }
            // Each offered action gets a button. Only "respond" sends the trimmed text; every
            // other action sends null, and respond stays disabled until the text is non-blank.
            // Every action's done clears the text.
            dispute.availableActions.forEach { action ->
                OutlinedButton(
                    onClick = { onAction(action, response.trim().takeIf { action == "respond" }) { response = "" } },
                    enabled = !busy && (action != "respond" || response.isNotBlank()),
                ) { Text(if (action == "respond") "Send response" else words(action)) }
            }
        }
    }
}

/**
 * One dispute of the workflow: its messages and settlement offers, and the steps the server offers
 * now (a message, a refund offer, accepting or declining one, asking for help, and what happens to
 * the rest of the transaction after a settlement).
 */
@Composable
private fun WorkflowCard(
    transactionId: String,
    currency: String,
    dispute: WorkflowDispute,
    busy: Boolean,
    submit: (WorkflowRequest, () -> Unit) -> Unit,
) {
    // These three fields are keyed on the dispute id, like the response field in DisputeCard.
    var message by remember(dispute.id) { mutableStateOf("") }
    var offer by remember(dispute.id) { mutableStateOf("") }
    var duration by remember(dispute.id) { mutableStateOf("") }
    // The last pending offer in list order, or null when none is pending; accept and reject send
    // its id.
    val openOffer = dispute.offers.lastOrNull { it.status == "pending" }
    // The base request for this dispute; each action adds its own fields through copy.
    fun request(action: String) = WorkflowRequest(transactionId, dispute.id, action)
    Surface(shape = RoundedCornerShape(20.dp), color = Color.White) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Resolution of ${dispute.id}", fontWeight = FontWeight.Bold, color = NotraloNavy)
            // The flag is nullable, so null counts as no help asked.
            if (dispute.adminAssistancePending == true) Text("Notralo support has been asked to help.", style = MaterialTheme.typography.bodySmall)
            dispute.messages.forEach { Text("${words(it.role)}: ${it.message}", color = NotraloText) }
            // Every offer is listed, whatever its status, with both amounts formatted from minor
            // units.
            dispute.offers.forEach {
                Text(
                    "Offer: ${money(currency, it.buyerAmount)} to the buyer, ${money(currency, it.sellerAmount)} to the seller · ${words(it.status)}",
                    color = NotraloText,
                )
            }
            // Each offered action draws its own controls; an action without a special case becomes
            // a plain button.
            dispute.availableActions.forEach { action ->
                when (action) {
                    "message" -> {
                        OutlinedTextField(message, { message = it }, label = { Text("Message") }, modifier = Modifier.fillMaxWidth())
                        // Sends the trimmed message; done clears the field once the server
                        // accepted it.
                        OutlinedButton(onClick = { submit(request(action).copy(message = message.trim())) { message = "" } }, enabled = !busy && message.isNotBlank()) {
                            Text("Send message")
                        }
                    }
                    "offer_refund" -> {
                        OutlinedTextField(offer, { offer = it }, label = { Text("Refund to the buyer ($currency)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                        // The typed cedis go in as minor units, so "25.5" is sent as 2550; the
                        // button stays disabled while the text is not a number.
                        OutlinedButton(onClick = { submit(request(action).copy(buyerAmount = minorUnits(offer))) { offer = "" } }, enabled = !busy && minorUnits(offer) != null) {
                            Text("Offer refund")
                        }
                    }
                    "accept_offer", "reject_offer" -> OutlinedButton(
                        onClick = { submit(request(action).copy(offerId = openOffer?.id)) {} },
                        enabled = !busy,
                    ) { Text(words(action)) }
                    "continue_transaction" -> {
                        // Digits only; this field is optional.
                        OutlinedTextField(duration, { duration = it.filter(Char::isDigit) }, label = { Text("Days for the next milestone") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                        // An empty field sends a null duration, still with unit "days"; the button
                        // does not require a value.
                        OutlinedButton(onClick = { submit(request(action).copy(duration = duration.toIntOrNull(), unit = "days")) { duration = "" } }, enabled = !busy) {
                            Text("Continue transaction")
                        }
                    }
                    else -> OutlinedButton(onClick = { submit(request(action)) {} }, enabled = !busy) { Text(words(action)) }
                }
            }
        }
    }
}

/**
 * The buyer's refund wallet: what was credited back, the quote for withdrawing it, the form and the
 * withdrawals so far. Banks are loaded once the wallet shows.
 */
@Composable
private fun RefundWalletCard(
    repository: AuthRepository,
    currency: String,
    wallet: RefundWallet,
    busy: Boolean,
    error: MutableState<String?>,
    onWithdraw: (String, String, String, String, () -> Unit) -> Unit,
) {
    // Empty until the load below finishes, so the bank menu has no entries before then.
    var banks by remember { mutableStateOf<List<BankData>>(emptyList()) }
    var bank by remember { mutableStateOf<BankData?>(null) }
    var bankMenu by remember { mutableStateOf(false) }
    var number by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    // Runs once each time the card enters the composition, and is cancelled when it leaves.
    LaunchedEffect(Unit) {
        try {
            banks = repository.banks()
        } catch (exception: Exception) {
            // A load failure goes into the screen's shared action error; banks stay empty.
            error.value = exception.message ?: "Banks could not be loaded."
        }
    }
    Surface(shape = RoundedCornerShape(20.dp), color = Color.White) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Refund wallet", fontWeight = FontWeight.Bold, color = NotraloNavy)
            // Credited and available amounts are both shown from minor units.
            Text("Credited: ${money(currency, wallet.credited)} · Available: ${money(currency, wallet.available)}", color = NotraloText)
            wallet.quote?.let { quote ->
                Text(
                    "Withdraw ${money(currency, quote.gross)}: fee ${money(currency, quote.fee)}, you receive ${money(currency, quote.net)}",
                    color = NotraloText,
                )
                // When the quote does not allow a withdrawal, only the minimum is shown and the
                // form is left out.
                if (!quote.canWithdraw) {
                    Text("The minimum withdrawal is ${money(currency, quote.minimum)}.", style = MaterialTheme.typography.bodySmall)
                } else {
                    Box {
                        // The button shows the chosen bank's name, or a prompt while none is
                        // chosen.
                        OutlinedButton(onClick = { bankMenu = true }) { Text(bank?.name ?: "Choose bank") }
                        DropdownMenu(expanded = bankMenu, onDismissRequest = { bankMenu = false }) {
                            banks.forEach {
                                // Picking a bank stores it and closes the menu.
                                DropdownMenuItem(text = { Text(it.name) }, onClick = { bank = it; bankMenu = false })
                            }
                        }
                    }
                    // The account number keeps only digits.
                    OutlinedTextField(number, { number = it.filter(Char::isDigit) }, label = { Text("Account number") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(name, { name = it }, label = { Text("Account name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    // Enabled only with a chosen bank, a number and a non-blank name, so bank!! is
                    // never reached while bank is null.
                    Button(
                        onClick = {
                            onWithdraw(bank!!.code, number, name.trim(), quote.quoteId) {
                                // The number and name are cleared after the server accepted the
                                // withdrawal; the chosen bank stays selected.
                                number = ""
                                name = ""
                            }
                        },
                        enabled = !busy && bank != null && number.isNotEmpty() && name.isNotBlank(),
                        colors = ButtonDefaults.buttonColors(containerColor = NotraloNavy),
                    ) { Text("Withdraw refund") }
                }
            }
            // Past withdrawals are listed with their requested amount and status.
            wallet.withdrawals.forEach {
                Text("Withdrawal ${money(currency, it.requestedAmount)} · ${words(it.status)}", color = NotraloText)
            }
        }
    }
}
