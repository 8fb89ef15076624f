// Stand-in for the Notralo backend: an in-memory replacement of the Notralo API for the tests and the
// start command. This file: the billing stand-in for payments (fund, native start/authorize/resume,
// verify), support diagnostics and tickets, and privacy requests.
package com.prilevio.notralo.stub

import com.google.gson.JsonObject
import java.util.Calendar

/**
 * One charge: what is owed on a transaction (one stage, or the whole order with the fee) and the next
 * action the payer must take. Nothing is ever collected; [StubBackend.markPaid] marks it paid.
 */
class Charge(val reference: String, val key: String, val txn: Txn, val stage: Stage, val amount: Long, val method: String, val session: String) {
    var chargeId: String? = null
    var action = "start"
    var otp: String? = null
    var paid = false
}

// ---- payments ----
internal fun paymentStatus() = obj("status" to "available", "verification_mode" to "server_polling", "active_gateway" to "flutterwave",
    "environment" to "stub", "poll_interval_seconds" to 5, "webhooks_used" to false)

private fun StubBackend.initJson(c: Charge) = obj("authorization_url" to null, "reference" to c.reference, "gateway" to "flutterwave",
    "payment_method" to c.method, "payment_options" to if (c.method == "mobile_money") "mobilemoney" else "card", "native_session" to c.session,
    "buyer_email" to c.txn.j.str("buyer_contact"), "native_checkout" to true, "manual" to false, "verification_mode" to "server_polling",
    "verify_endpoint" to "${base}payments/verify.php?reference=${c.reference}", "recommended_poll_seconds" to 5, "amount" to c.amount, "currency" to "GHS")

internal fun StubBackend.fund(r: Req): JsonObject {
    val (t, role) = access(r)
    if (role != "buyer") fail(403, "FORBIDDEN", "Only the buyer pays into escrow.")
    val key = r.headers["Idempotency-Key"] ?: bad("Idempotency-Key header is required.")
    val method = r.json.str("payment_method") ?: r.headers["X-Payment-Method"]
    if (method !in setOf("mobile_money", "card")) bad("Choose mobile money or card.")
    charges.find { it.key == key && it.txn == t && it.method == method }?.let { return initJson(it) }
    if (t.cancelled) fail(409, "TRANSACTION_CANCELLED", "This transaction was cancelled.")
    val due = (if (!t.funded) t.stages[0] else t.stages.find { it.status == "awaiting_payment" })
        ?: fail(409, "NOTHING_DUE", "Nothing is due on this transaction.")
    val amount = if (!t.funded) (if (t.perMilestone) due.amount else t.amount) + t.fee else due.amount
    val c = Charge("NTRPAY-${token(12).uppercase()}", key, t, due, amount, method!!, "ns_" + token(24))
    charges += c
    event(t, "payment_started", "buyer")
    return initJson(c)
}

/** Applies a paid charge: its stage (or, on a first full-order payment, every stage) is funded and work starts. */
internal fun StubBackend.settleCharge(c: Charge) {
    if (c.paid) return
    c.paid = true
    val t = c.txn
    if (t.cancelled || c.stage.fundedAt != null) return
    val first = !t.funded
    (if (first && !t.perMilestone) t.stages else listOf(c.stage)).forEach { it.fundedAt = now(); if (t.perMilestone) it.paymentStatus = "paid" }
    activate(t, c.stage)
    event(t, if (first) "funded" else "milestone_funded", "buyer")
    notify(t, listOf("buyer", "seller"), "funded", "Payment received",
        "GHS ${"%.2f".format(c.amount / 100.0)} for \"${t.j.str("title")}\" is now held in escrow.")
}

internal fun StubBackend.verify(r: Req): JsonObject {
    val c = charges.find { it.reference == r.q("reference") } ?: missing("Payment")
    access(r, c.txn.id)
    return obj("reference" to c.reference, "gateway" to "flutterwave", "gateway_status" to if (c.paid) "successful" else "pending",
        "verification_state" to if (c.paid) "verified" else "awaiting_payment", "transaction_id" to c.txn.id, "funded" to c.paid,
        "txn_status" to status(c.txn), "poll_again" to !c.paid, "recommended_poll_seconds" to 5)
}

private fun StubBackend.charge(r: Req, needCharge: Boolean): Charge {
    val c = charges.find { it.session == r.json.str("native_session") } ?: fail(404, "PAYMENT_SESSION_NOT_FOUND", "Start the payment again.")
    access(r, c.txn.id)
    if (needCharge && (c.chargeId == null || r.json.str("charge_id") != c.chargeId)) fail(409, "CHARGE_MISMATCH", "This charge is not the current one. Start the payment again.")
    return c
}

private fun actionJson(c: Charge, message: String) = obj("charge_id" to c.chargeId, "action_type" to if (c.paid) "completed" else c.action,
    "status" to when { c.paid -> "successful"; c.action == "pending" -> "pending"; else -> "requires_action" },
    "message" to if (c.paid) "Payment received." else message, "reference" to c.reference, "transaction_id" to c.txn.id,
    "funded" to c.paid, "amount" to c.amount, "currency" to "GHS")

private val WAITING = "Waiting for the payment to be confirmed."

internal fun StubBackend.nativeStart(r: Req): JsonObject {
    val c = charge(r, false)
    val b = r.json
    if (c.paid) return actionJson(c, "")
    val digits = { k: String -> b.str(k)?.filter(Char::isDigit).orEmpty() }
    val message = if (c.method == "mobile_money") {
        val network = b.str("mobile_money_network")?.uppercase()
        if (seed.list("momo_networks").none { it.str("code") == network }) bad("Choose your mobile money network.")
        if (digits("phone_number").length !in 9..15) bad("Enter the mobile money phone number.")
        // No approval prompt is actually sent to the phone in this stub, although the message says
        // one was; a real mobile money charge pushes a prompt to the payer's handset.
        c.action = "pending"
        "Approve the GHS ${"%.2f".format(c.amount / 100.0)} prompt sent to ${b.str("phone_number")} ($network)."
    } else {
        val year = Calendar.getInstance().get(Calendar.YEAR)
        val y = digits("expiry_year").toIntOrNull()?.let { if (it < 100) it + 2000 else it } ?: 0
        // The card number is checked only by its digit count here; a real card gateway also
        // rejects numbers that fail the Luhn check.
        if (digits("card_number").length !in 12..19) bad("Enter a valid card number.")
        if (digits("expiry_month").toIntOrNull() !in 1..12 || y !in year..year + 20) bad("Enter a valid expiry date.")
        if (digits("cvv").length !in 3..4) bad("Enter the card security code.")
        c.action = "pin"
        "Enter your card PIN."
    }
    c.chargeId = "CHG-" + token(10).uppercase()
    return actionJson(c, message)
}

internal fun StubBackend.nativeAuthorize(r: Req): JsonObject {
    val c = charge(r, true)
    val b = r.json
    if (c.paid) return actionJson(c, "")
    val type = b.need("authorization_type", "Authorization type")
    if (type != c.action) fail(409, "UNEXPECTED_AUTHORIZATION", "This charge is waiting for: ${c.action}.")
    val message = when (type) {
        "pin" -> {
            // Any four digits are accepted as the card PIN in this stub, whereas in a real card
            // charge the issuer checks the PIN and declines a wrong one.
            if (b.str("pin")?.matches(Regex("^[0-9]{4}$")) != true) bad("Enter your 4-digit card PIN.")
            // This stub makes the one-time code itself and sends it with send, while in a real
            // card charge the issuer or the gateway issues it.
            c.otp = digits(6)
            send(c.txn.j.str("buyer_contact")!!, "Your Notralo card payment OTP is ${c.otp}.", c.otp)
            c.action = "otp"
            "Enter the one-time code sent to you."
        }
        "otp" -> {
            if (b.str("otp") != c.otp) fail(403, "INVALID_OTP", "That one-time code is incorrect.")
            c.action = "pending"; WAITING
        }
        else -> fail(409, "UNEXPECTED_AUTHORIZATION", "Unsupported authorization type.")
    }
    return actionJson(c, message)
}

internal fun StubBackend.nativeResume(r: Req): JsonObject {
    val c = charge(r, true)
    return actionJson(c, if (c.action == "pending") WAITING else "Continue with: ${c.action}.")
}

// ---- support ----
class Ticket(val id: String, val number: String, val principal: String, val subject: String) {
    var status = "open"
    val created = stamp()
    var updated = stamp()
    var unread = 0
    var lastSender = "user"
    val messages = mutableListOf<JsonObject>()
}

internal fun StubBackend.diagnostics(r: Req): JsonObject {
    val s = auth(r)
    return obj("request_id" to (r.headers["X-Request-ID"] ?: nextId("RQ")), "generated_at" to stamp(), "service" to "notralo-api-stub",
        "session_type" to s.type, "role" to s.role, "api_version" to "1.0",
        "redaction" to obj("tokens_excluded" to true, "access_codes_excluded" to true, "evidence_excluded" to true,
            "personal_data_excluded" to true, "raw_ip_excluded" to true))
}

private fun summary(t: Ticket) = obj("id" to t.id, "ticket_number" to t.number, "subject" to t.subject, "status" to t.status,
    "last_sender_role" to t.lastSender, "user_unread_count" to t.unread, "has_new_admin_reply" to (t.unread > 0),
    "created_at" to t.created, "updated_at" to t.updated)

internal fun ticketDetail(t: Ticket) = obj("ticket" to summary(t), "messages" to t.messages)

private fun StubBackend.post(t: Ticket, role: String, text: String, images: List<FilePart>) {
    if (images.size > 5 || images.any { !it.type.startsWith("image/") }) bad("Attach at most 5 images.")
    t.messages += obj("id" to nextId("TM"), "sender_role" to role, "message" to text, "created_at" to stamp(),
        "attachments" to images.map { obj("id" to nextId("TA"), "image_url" to storeMedia(it)) })
    t.updated = stamp(); t.lastSender = role
    if (role != "user") t.unread++
}

private fun StubBackend.ticket(r: Req, id: String?) =
    tickets.find { it.id == id && it.principal == auth(r).principal } ?: missing("Ticket")

internal fun StubBackend.createTicket(r: Req): JsonObject {
    val s = auth(r)
    val subject = r.json.need("subject", "Subject")
    val text = r.json.need("message", "Message")
    if (subject.length > 120 || text.length > 5000) bad("The subject or message is too long.")
    val t = Ticket(nextId("TK"), "NTK-${digits(6)}", s.principal, subject)
    post(t, "user", text, r.files)
    post(t, "support", "Thanks, we received ticket ${t.number} about \"$subject\". A member of the Notralo team will reply here.", emptyList())
    tickets += t
    note(s.principal, "support_reply", "Support replied", "There is a new reply on ticket ${t.number}.")
    s.master?.let { send(it.email, "We received your support ticket ${t.number}: \"$subject\".") }
    return obj("ticket_id" to t.id, "ticket_number" to t.number, "status" to t.status, "email_sent" to (s.master != null),
        "message" to "Ticket ${t.number} was created.")
}

internal fun StubBackend.ticketList(r: Req): JsonObject {
    val p = auth(r).principal
    return obj("tickets" to tickets.filter { it.principal == p }.sortedByDescending { it.updated }.map(::summary))
}

internal fun StubBackend.ticketView(r: Req): JsonObject = ticket(r, r.q("id")).also { it.unread = 0 }.let(::ticketDetail)

internal fun StubBackend.ticketReply(r: Req): JsonObject {
    val t = ticket(r, r.json.str("ticket_id"))
    post(t, "user", r.json.need("message", "Message"), r.files)
    t.status = "open"; t.unread = 0
    return ticketDetail(t)
}

// ---- privacy ----
private val PRIVACY_TYPES = setOf("access", "export", "correction", "deletion", "restriction", "objection")

internal fun StubBackend.privacyRequest(r: Req): JsonObject {
    val p = auth(r).principal
    val type = r.json.need("request_type", "Request type")
    if (type !in PRIVACY_TYPES) bad("Choose one of: ${PRIVACY_TYPES.joinToString()}.")
    if ((r.json.str("details")?.length ?: 0) > 2000) bad("Details can be at most 2000 characters.")
    if (privacy.any { it.str("principal") == p && it.str("request_type") == type && it.str("status") == "pending" })
        fail(409, "REQUEST_PENDING", "A $type request is already pending.")
    val item = obj("request_id" to nextId("PRV"), "request_type" to type, "status" to "pending", "details" to r.json.str("details"),
        "response_note" to null, "requested_at" to stamp(), "reviewed_at" to null, "completed_at" to null, "principal" to p)
    privacy += item
    note(p, "privacy_request", "Privacy request received", "Your $type request ${item.str("request_id")} was received.")
    return obj("request_id" to item.str("request_id"), "request_type" to type, "status" to "pending")
}

internal fun StubBackend.privacyList(r: Req): JsonObject {
    val p = auth(r).principal
    return obj("requests" to privacy.filter { it.str("principal") == p }.reversed().map { it.deepCopy().apply { remove("principal") } },
        "protection" to obj("financial_records_preserved" to true, "deletion_method" to "pseudonymization",
            "active_transaction_protection" to true, "wallet_balance_protection" to true))
}
