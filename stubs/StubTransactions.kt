// Stand-in for the Notralo backend: an in-memory replacement of the Notralo API for the tests and the
// start command. This file: escrow transactions (create, preview, checkout, lookup), lifecycle actions,
// extensions, disputes and their workflow, evidence, refund and seller withdrawals.
package com.prilevio.notralo.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

/** One deliverable: the whole order of a single-payment transaction, or one milestone. */
class Stage(val id: String, val position: Int, val title: String, val description: String?, val amount: Long, var days: Int?) {
    var status = "pending"
    var before = "active"
    var paymentStatus = "not_required"
    var deadline: Long? = null
    var inspection: Long? = null
    var deliveredAt: Long? = null
    var releasedAt: Long? = null
    var fundedAt: Long? = null
    var extension: JsonObject? = null
}

class Dispute(val id: String, val stage: Stage, val milestone: Boolean, val openedBy: String, val b: JsonObject) {
    var status = "open"
    var resolution: String? = null
    var escalated = false
    val created = stamp()
    val responses = mutableListOf<JsonObject>()
    val messages = mutableListOf<JsonObject>()
    val offers = mutableListOf<JsonObject>()
}

class Evidence(val id: String, val txn: Txn, val dispute: Dispute, val role: String, val part: FilePart, val json: JsonObject)

class Txn(val id: String, val j: JsonObject, val buyerCode: String, val sellerCode: String) {
    var cancelled = false
    var buyerMaster: Master? = null
    var sellerMaster: Master? = null
    var shop: Shop? = null
    var items = JsonArray()
    val stages = mutableListOf<Stage>()
    val disputes = mutableListOf<Dispute>()
    val events = mutableListOf<JsonObject>()
    val withdrawals = mutableListOf<JsonObject>()
    val seenRequests = mutableSetOf<String>()
    var continuation: JsonObject? = null
    var refundCredited = 0L
    var sellerCredited = 0L
    val amount get() = j.long("amount")!!
    val fee get() = j.long("escrow_fee_charged")!!
    val milestone get() = j.flag("is_milestone")
    val perMilestone get() = milestone && j.str("funding_mode") == "per_milestone"
    val funded get() = stages.any { it.fundedAt != null }
    fun stage(id: String?) = stages.find { it.id == id }
}

private val FINAL = setOf("released", "dispute_settled", "refunded", "cancelled")

/** Escrow fee: 2% of the principal, at least GHS 1.00 and at most GHS 500.00 (minor units). */
internal fun StubBackend.escrowFee(amount: Long): Long {
    val c = seed.getAsJsonObject("config")
    val pct = c.get("escrow_fee_value").asDouble
    return Math.round(amount * pct / 100).coerceAtLeast(c.long("escrow_fee_min")!!).coerceAtMost(c.long("escrow_fee_cap")!!)
}

/** Payout fee on withdrawals: 1%, at least GHS 1.00; the minimum withdrawal is GHS 10.00. */
internal fun payoutFee(gross: Long) = (gross / 100).coerceAtLeast(100)
internal const val MIN_WITHDRAWAL = 1000L

internal fun StubBackend.status(t: Txn): String = when {
    t.cancelled -> "cancelled"
    !t.funded -> "created"
    !t.milestone -> t.stages[0].status.let { if (it == "active") "funded" else it }
    t.stages.any { it.status == "disputed" } -> "disputed"
    t.stages.all { it.status in FINAL } -> "completed"
    else -> "funded"
}

internal fun StubBackend.event(t: Txn, type: String, role: String?) {
    t.events += obj("event_type" to type, "actor_role" to role, "created_at" to stamp())
}

internal fun other(role: String) = if (role == "buyer") "seller" else "buyer"

// ---- creation ----
private fun StubBackend.validateParties(b: JsonObject) {
    listOf("buyer_contact", "seller_contact").forEach {
        if (b.str(it)?.matches(Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) != true) bad("Enter a valid email address for the ${it.substringBefore('_')}.")
    }
    listOf("buyer_phone", "seller_phone").forEach { if (phoneDigits(b.str(it)).length !in 8..15) bad("Enter a valid phone number for the ${it.substringBefore('_')}.") }
}

/** Maps a TransactionCreateRequest (creator/counterparty) onto buyer/seller fields, checking them. */
private fun StubBackend.draft(b: JsonObject): JsonObject {
    val role = b.str("creator_role")?.lowercase()
    if (role !in setOf("buyer", "seller")) bad("Choose whether you are the buyer or the seller.")
    val title = b.need("title", "Title")
    val amount = b.long("amount") ?: bad("Amount is required.")
    val min = seed.getAsJsonObject("config").long("min_escrow_amount")!!
    if (amount < min) bad("The minimum amount is GHS ${"%.2f".format(min / 100.0)}.")
    val days = b.int("delivery_days") ?: 0
    val ms = b.list("milestones")
    val isMs = b.flag("is_milestone")
    if (isMs) {
        if (ms.size !in 2..10) bad("A milestone transaction needs 2 to 10 milestones.")
        if (ms.any { it.str("title") == null || (it.long("amount") ?: 0) <= 0 }) bad("Each milestone needs a title and an amount.")
        if (ms.sumOf { it.long("amount")!! } != amount) bad("The milestone amounts must add up to the total amount.")
    } else if (days !in 1..365) bad("Delivery days must be between 1 and 365.")
    val mine = role!!
    val d = obj(
        "title" to title, "description" to (b.str("description") ?: ""), "amount" to amount, "currency" to "GHS",
        "escrow_fee_charged" to escrowFee(amount), "buyer_total" to amount + escrowFee(amount),
        "buyer_name" to b.str("buyer_name"), "seller_name" to b.str("seller_name"), "creator_role" to mine,
        "${mine}_contact" to b.str("creator_contact")?.lowercase(), "${mine}_phone" to b.str("creator_phone"),
        "${other(mine)}_contact" to b.str("counterparty_contact")?.lowercase(), "${other(mine)}_phone" to b.str("counterparty_phone"),
        "${mine}_country_iso" to b.str("creator_country"), "${other(mine)}_country_iso" to b.str("counterparty_country"),
        "delivery_days" to if (isMs) null else days, "is_milestone" to isMs, "milestone_count" to if (isMs) ms.size else 0,
        "funding_mode" to if (isMs && b.str("funding_mode") == "per_milestone") "per_milestone" else "full_order",
    )
    if (d.str("buyer_name") == null || d.str("seller_name") == null) bad("Buyer and seller names are required.")
    validateParties(d)
    d.add("milestones", j(ms))
    return d
}

internal fun StubBackend.preview(b: JsonObject): JsonObject {
    val d = draft(b)
    return obj(*listOf("title", "description", "amount", "currency", "buyer_name", "seller_name", "escrow_fee_charged", "buyer_total",
        "creator_role", "is_milestone", "milestone_count", "funding_mode").map { it to d[it] }.toTypedArray(),
        "delivery_days" to (d.int("delivery_days") ?: 0), "creator_contact" to b.str("creator_contact"), "creator_phone" to b.str("creator_phone"),
        "counterparty_contact" to b.str("counterparty_contact"), "counterparty_phone" to b.str("counterparty_phone"))
}

/** Stores a new transaction from its buyer/seller fields; milestones are objects with title, amount, delivery_days. */
internal fun StubBackend.newTxn(d: JsonObject, milestones: List<JsonObject>): Txn {
    val code = { token(8).uppercase().chunked(4).joinToString("-") }
    val t = Txn("NTR-${nextId("")}${digits(2)}", d, code(), code())
    d.remove("milestones"); d.remove("buyer_total")
    d.addProperty("created_at", stamp())
    if (milestones.isEmpty()) t.stages += Stage(nextId("ST"), 1, d.str("title")!!, d.str("description"), t.amount, d.int("delivery_days"))
    milestones.forEachIndexed { i, m ->
        t.stages += Stage(nextId("MS"), i + 1, m.str("title")!!, m.str("description"), m.long("amount")!!, m.int("delivery_days"))
            .apply { if (t.perMilestone) paymentStatus = "due" }
    }
    t.buyerMaster = masters.find { it.email == d.str("buyer_contact") }
    t.sellerMaster = masters.find { it.email == d.str("seller_contact") }
    txns[t.id] = t
    event(t, "created", d.str("creator_role") ?: "buyer")
    return t
}

/** A Master who registers later with a party's email address sees those transactions on the dashboard. */
internal fun StubBackend.linkParties(m: Master) = txns.values.forEach { t ->
    if (t.buyerMaster == null && t.j.str("buyer_contact") == m.email) t.buyerMaster = m
    if (t.sellerMaster == null && t.j.str("seller_contact") == m.email) t.sellerMaster = m
}

internal fun StubBackend.createTxn(r: Req): Any {
    val m = master(r)
    val key = r.headers["Idempotency-Key"] ?: bad("Idempotency-Key header is required.")
    idempotent["create:${m.id}:$key"]?.let { return it }
    val d = draft(r.json)
    val role = d.str("creator_role")!!
    val ref = r.json.str("ref_code")?.uppercase()
    val referrer = shops.find { it.referralCode == ref && it.owner != m }
    d.addProperty("submitted_ref_code", ref)
    d.addProperty("referred_by_code", referrer?.referralCode)
    val t = newTxn(d, d.list("milestones"))
    if (role == "buyer") t.buyerMaster = m else { t.sellerMaster = m; t.shop = m.shop }
    val cp = other(role)
    val cpEmail = d.str("${cp}_contact")!!
    val cpCode = if (cp == "buyer") t.buyerCode else t.sellerCode
    send(cpEmail, "${m.name} invited you to a Notralo escrow transaction ${t.id} (\"${d.str("title")}\") as the $cp. Your access code is $cpCode.", cpCode)
    notify(t, listOf(cp), "transaction_created", "New escrow transaction", "${m.name} started \"${d.str("title")}\" with you.")
    note("M:${m.id}", "transaction_created", "Transaction created", "\"${d.str("title")}\" was created. Share nothing but the invitation.", t.id)
    val out = obj("transaction_id" to t.id, "your_role" to role, "your_code" to if (role == "buyer") t.buyerCode else t.sellerCode,
        "amount" to t.amount, "currency" to "GHS", "escrow_fee_charged" to t.fee, "is_milestone" to t.milestone,
        "funding_mode" to d.str("funding_mode"), "referral_attributed" to (referrer != null), "status" to status(t),
        "invitation_delivery" to obj("creator" to obj("email" to false, "sms" to false), "counterparty" to obj("email" to true, "sms" to false)))
    idempotent["create:${m.id}:$key"] = out
    return out
}

internal fun StubBackend.checkout(r: Req): Any {
    val key = r.headers["Idempotency-Key"] ?: bad("Idempotency-Key header is required.")
    idempotent["checkout:$key"]?.let { return it }
    val b = r.json
    val shop = shops.find { it.slug == b.str("store_slug") && it.active } ?: missing("Store")
    requireLegal(b)
    val wanted = b.list("items")
    if (wanted.isEmpty()) bad("Your cart is empty.")
    val lines = wanted.map { w ->
        val p = shop.products.find { it.id == w.str("product_id") && it.active && !it.deleted } ?: missing("Product ${w.str("product_id")}")
        val q = w.int("quantity") ?: 0
        if (q < 1) bad("Quantity must be at least 1.")
        if (q > p.stock) fail(409, "OUT_OF_STOCK", "Only ${p.stock} of \"${p.title}\" left in stock.")
        p to q
    }
    val amount = lines.sumOf { (p, q) -> p.price * q }
    val ms = b.list("milestones")
    if (ms.isNotEmpty() && ms.sumOf { it.long("amount") ?: 0 } != amount) bad("The milestone amounts must add up to the order total.")
    val days = b.int("delivery_days") ?: 0
    if (ms.isEmpty() && days !in 1..365) bad("Delivery days must be between 1 and 365.")
    val title = if (lines.size == 1) lines[0].first.title else "${lines[0].first.title} and ${lines.size - 1} more"
    val d = obj("title" to title, "description" to lines.joinToString("; ") { (p, q) -> "$q × ${p.title}" }, "amount" to amount,
        "currency" to "GHS", "escrow_fee_charged" to escrowFee(amount), "creator_role" to "buyer",
        "buyer_name" to b.need("buyer_name", "Your name"), "buyer_contact" to b.str("buyer_contact")?.lowercase(), "buyer_phone" to b.str("buyer_phone"),
        "buyer_country_iso" to b.str("buyer_country"), "seller_name" to (shop.sellerName), "seller_contact" to shop.email,
        "seller_phone" to shop.phone, "seller_country_iso" to shop.phoneCountry, "delivery_days" to if (ms.isEmpty()) days else null,
        "is_milestone" to ms.isNotEmpty(), "milestone_count" to ms.size,
        "funding_mode" to if (ms.isNotEmpty() && lines[0].first.paymentMode.endsWith("per_milestone")) "per_milestone" else "full_order",
        "referred_by_code" to shop.referredBy?.referralCode)
    validateParties(d)
    val t = newTxn(d, ms)
    t.shop = shop
    t.sellerMaster = shop.owner
    optAuth(r)?.master?.let { if (it != shop.owner) t.buyerMaster = it }
    lines.forEach { (p, q) -> p.stock -= q }
    t.items = j(lines.map { (p, q) -> mapOf("product_id" to p.id, "title" to p.title, "quantity" to q, "unit_price" to p.price, "subtotal" to p.price * q) }) as JsonArray
    notify(t, listOf("seller"), "order_created", "New order", "${d.str("buyer_name")} ordered \"$title\" from ${shop.displayName}.")
    send(d.str("buyer_contact")!!, "Your order ${t.id} at ${shop.displayName} was placed. Your buyer access code is ${t.buyerCode}.", t.buyerCode)
    val out = obj("transaction_id" to t.id, "buyer_code" to t.buyerCode, "amount" to amount, "escrow_fee_charged" to t.fee,
        "currency" to "GHS", "status" to status(t), "items" to t.items)
    idempotent["checkout:$key"] = out
    return out
}

// ---- access and lookup ----
/** The transaction a call is about, and the caller's role in it (transaction session, or a Master who is a party). */
internal fun StubBackend.access(r: Req, id: String? = r.json.str("transaction_id")): Pair<Txn, String> {
    val s = auth(r)
    if (s.txn != null) {
        if (id != null && id != s.txn.id) fail(403, "FORBIDDEN", "This session belongs to another transaction.")
        return s.txn to s.role
    }
    val t = txns[id ?: bad("transaction_id is required.")] ?: missing("Transaction")
    return t to when (s.master) {
        t.buyerMaster -> "buyer"
        t.sellerMaster -> "seller"
        else -> fail(403, "FORBIDDEN", "You are not a party to this transaction.")
    }
}

internal fun StubBackend.lookup(r: Req): JsonObject { val (t, role) = access(r); return lookupJson(t, role) }

private fun ms(v: Long?) = v?.let(::stamp)

private fun ext(e: JsonObject?) = e?.deepCopy()?.apply { remove("by") }

internal fun StubBackend.stageActions(t: Txn, s: Stage, role: String): List<String> = when {
    t.cancelled -> emptyList()
    s.status == "active" -> if (role == "seller") listOfNotNull("mark_delivered", "request_extension".takeIf { s.extension == null }, "raise_dispute")
        else listOfNotNull(*(if (s.extension != null) arrayOf("approve_extension", "reject_extension") else arrayOf()), "raise_dispute")
    s.status == "delivered" -> if (role == "buyer") listOf("release", "raise_dispute") else listOf("raise_dispute")
    else -> emptyList()
}

internal fun StubBackend.txnActions(t: Txn, role: String): List<String> = when {
    t.cancelled -> emptyList()
    !t.funded -> listOf("cancel")
    t.milestone -> emptyList()
    else -> stageActions(t, t.stages[0], role)
}

internal fun StubBackend.lookupJson(t: Txn, role: String): JsonObject {
    val main = t.stages[0]
    val o = t.j.deepCopy()
    o.addProperty("transaction_id", t.id)
    o.addProperty("role", role)
    o.addProperty("status", status(t))
    o.addProperty("server_time", stamp())
    o.addProperty("funded_principal", t.stages.filter { it.fundedAt != null }.sumOf { it.amount })
    o.add("available_actions", j(txnActions(t, role)))
    if (!t.milestone) {
        o.addProperty("delivery_days", main.days)
        o.add("delivery_deadline", j(ms(main.deadline)))
        o.add("inspection_deadline", j(ms(main.inspection)))
        o.add("pending_extension", j(ext(main.extension)))
    }
    o.add("milestones", j(if (!t.milestone) emptyList() else t.stages.map { s ->
        obj("id" to s.id, "position" to s.position, "title" to s.title, "description" to s.description, "amount" to s.amount,
            "status" to s.status, "delivery_deadline" to ms(s.deadline), "inspection_deadline" to ms(s.inspection),
            "delivered_at" to ms(s.deliveredAt), "released_at" to ms(s.releasedAt), "available_actions" to stageActions(t, s, role),
            "pending_extension" to ext(s.extension), "delivery_days" to s.days, "payment_status" to s.paymentStatus,
            "payment_due" to (s.status == "awaiting_payment" || s.position == 1 && t.perMilestone && status(t) == "created"), "funded_at" to ms(s.fundedAt))
    }))
    o.add("disputes", j(t.disputes.map { d ->
        obj("id" to d.id, "milestone_id" to d.stage.id.takeIf { d.milestone }, "opened_by_role" to d.openedBy, "reason" to d.b.str("reason"),
            "category" to (d.b.str("category") ?: "other"), "requested_outcome" to (d.b.str("requested_outcome") ?: "other"),
            "status" to d.status, "resolution" to d.resolution, "created_at" to d.created, "escalated_to_admin" to d.escalated,
            "responses" to d.responses, "available_actions" to disputeActions(d, role))
    }))
    o.add("workflow", if (t.disputes.isEmpty() && t.refundCredited == 0L) null else workflowJson(t, role))
    o.add("events", j(t.events.reversed()))
    if (role == "seller") o.add("seller_track_withdrawal", trackJson(t))
    return o
}

// ---- lifecycle actions ----
internal fun StubBackend.txnAction(r: Req): JsonObject {
    val (t, role) = access(r)
    val action = r.json.need("action", "Action")
    if (action !in txnActions(t, role)) fail(409, "ACTION_NOT_ALLOWED", "That action is not available right now.")
    if (action == "cancel") {
        t.cancelled = true
        t.stages.forEach { it.status = "cancelled" }
        t.items.forEach { i -> shops.flatMap { it.products }.find { it.id == i.asJsonObject.str("product_id") }?.let { it.stock += i.asJsonObject.int("quantity")!! } }
        event(t, "cancelled", role)
        notify(t, listOf(other(role)), "transaction_cancelled", "Transaction cancelled", "\"${t.j.str("title")}\" was cancelled by the $role.")
        return obj("message" to "Transaction cancelled.", "status" to status(t))
    }
    return stageAction(t, t.stages[0], role, action, r.json)
}

internal fun StubBackend.milestoneAction(r: Req): JsonObject {
    val (t, role) = access(r)
    val s = t.stage(r.json.str("milestone_id"))?.takeIf { t.milestone } ?: missing("Milestone")
    val action = r.json.need("action", "Action")
    if (action !in stageActions(t, s, role)) fail(409, "ACTION_NOT_ALLOWED", "That action is not available for this milestone right now.")
    return stageAction(t, s, role, action, r.json)
}

private fun StubBackend.stageAction(t: Txn, s: Stage, role: String, action: String, b: JsonObject): JsonObject {
    val what = if (t.milestone) "Milestone ${s.position} (\"${s.title}\")" else "\"${t.j.str("title")}\""
    val prefix = if (t.milestone) "milestone_" else ""
    val message = when (action) {
        "mark_delivered" -> {
            s.status = "delivered"; s.deliveredAt = now()
            s.inspection = now() + seed.getAsJsonObject("config").int("inspection_window_days")!! * DAY
            "$what was marked as delivered."
        }
        "request_extension" -> {
            val days = b.int("extension_days") ?: b.int("days") ?: 0
            if (days !in 1..30) bad("Ask for 1 to 30 extra days.")
            s.extension = obj("id" to nextId("EXT"), "requested_days" to days, "status" to "pending", "requested_at" to stamp())
            "The seller asked for $days more day(s) for $what."
        }
        "approve_extension" -> {
            val days = s.extension!!.int("requested_days")!!
            s.days = (s.days ?: 0) + days; s.deadline = (s.deadline ?: now()) + days * DAY; s.extension = null
            "The buyer approved $days more day(s) for $what."
        }
        "reject_extension" -> { s.extension = null; "The buyer declined the extra time for $what." }
        "release" -> { release(t, s, s.amount, 0); "Funds for $what were released to the seller." }
        "raise_dispute" -> {
            val reason = b.str("reason") ?: ""
            if (reason.length < 10) bad("Describe the problem in at least 10 characters.")
            s.before = s.status; s.status = "disputed"
            t.disputes += Dispute(nextId("DSP"), s, t.milestone, role, b.deepCopy())
            "The $role opened a dispute on $what."
        }
        else -> fail(409, "ACTION_NOT_ALLOWED", "Unknown action.")
    }
    val type = when (action) { "raise_dispute" -> "dispute_raised"; "mark_delivered" -> "delivered"; "release" -> "released"; else -> action }
    event(t, prefix + type, role)
    notify(t, listOf(other(role)), prefix + type, label(action), message)
    return obj("message" to message, "status" to status(t))
}

private fun label(a: String) = a.replace('_', ' ').replaceFirstChar { it.uppercase() }

/** Ends a stage: the seller is paid [toSeller], the buyer refunded [toBuyer]; after a plain release the next milestone starts. */
private fun StubBackend.release(t: Txn, s: Stage, toSeller: Long, toBuyer: Long, settled: Boolean = false) {
    s.status = if (!settled) "released" else if (toSeller == 0L) "refunded" else "dispute_settled"
    s.releasedAt = now()
    t.refundCredited += toBuyer
    if (toSeller > 0) {
        val shop = t.shop
        if (shop != null) shop.credit(toSeller, "escrow_release", t.id, "Released from ${t.id}") else t.sellerCredited += toSeller
    }
    if (s.status == "released") startNext(t)
}

internal fun StubBackend.startNext(t: Txn) {
    val next = t.stages.firstOrNull { it.status == "pending" } ?: return
    if (t.perMilestone) {
        next.status = "awaiting_payment"
        notify(t, listOf("buyer"), "milestone_payment_due", "Milestone payment due", "Milestone ${next.position} (\"${next.title}\") is ready to be paid.")
    } else activate(t, next)
}

internal fun StubBackend.activate(t: Txn, s: Stage) {
    s.status = "active"
    s.deadline = now() + (s.days ?: 0) * DAY
    if (t.milestone) event(t, "milestone_activated", null)
}

// ---- disputes ----
private fun StubBackend.dispute(t: Txn, id: String?) = t.disputes.find { it.id == id } ?: missing("Dispute")

internal fun disputeActions(d: Dispute, role: String) = if (d.status != "open") emptyList()
    else listOfNotNull("respond", "escalate".takeIf { !d.escalated }, "withdraw".takeIf { role == d.openedBy })

internal fun StubBackend.disputeAction(r: Req): JsonObject {
    val (t, role) = access(r)
    val d = dispute(t, r.json.str("dispute_id"))
    val action = r.json.need("action", "Action")
    if (action !in disputeActions(d, role)) fail(409, "ACTION_NOT_ALLOWED", "That dispute action is not available.")
    when (action) {
        "respond" -> {
            val text = r.json.need("response", "Response")
            d.responses += obj("id" to nextId("DR"), "actor_role" to role, "response" to text, "created_at" to stamp())
            event(t, "dispute_response", role)
        }
        "escalate" -> { d.escalated = true; event(t, "dispute_escalated", role) }
        "withdraw" -> { d.status = "withdrawn"; d.resolution = "Withdrawn by the $role"; d.stage.status = d.stage.before; event(t, "dispute_withdrawn", role) }
    }
    notify(t, listOf(other(role)), "dispute_$action", "Dispute update", "The $role chose \"${label(action)}\" on dispute ${d.id}.")
    return obj("message" to "Dispute updated.", "status" to d.status)
}

private fun pendingOffer(d: Dispute) = d.offers.lastOrNull { it.str("status") == "pending" }

internal fun workflowActions(t: Txn, d: Dispute, role: String): List<String> {
    val c = t.continuation
    if (d.status != "open") return if (c?.str("dispute_id") == d.id && c.str("state") == "awaiting_decision")
        listOf("continue_transaction", "end_transaction") else emptyList()
    val offer = pendingOffer(d)
    return listOfNotNull("message", "offer_refund".takeIf { offer == null },
        *(if (offer != null && offer.str("by") != role) arrayOf("accept_offer", "reject_offer") else arrayOf()),
        "request_admin".takeIf { !d.escalated })
}

private fun StubBackend.workflowJson(t: Txn, role: String) = obj(
    "transaction_id" to t.id, "role" to role, "server_time" to stamp(),
    "disputes" to t.disputes.map { d ->
        obj("id" to d.id, "milestone_id" to d.stage.id.takeIf { d.milestone }, "reason" to d.b.str("reason"),
            "category" to (d.b.str("category") ?: "other"), "requested_outcome" to (d.b.str("requested_outcome") ?: "other"),
            "status" to d.status, "resolution" to d.resolution, "opened_by_role" to d.openedBy, "escalated_to_admin" to if (d.escalated) 1 else 0,
            "created_at" to d.created, "offers" to d.offers.map { o -> o.deepCopy().apply { remove("by") } }, "messages" to d.messages,
            "available_actions" to workflowActions(t, d, role), "admin_assistance_pending" to d.escalated)
    },
    "evidence" to evidence.filter { it.txn == t }.map { it.json },
    "continuation" to t.continuation?.deepCopy()?.apply {
        val deadline = long("deadline_ms")!!; remove("deadline_ms")
        addProperty("remaining_seconds", ((deadline - now()) / 1000).coerceAtLeast(0))
    },
    "buyer_wallet" to if (role == "buyer") refundWallet(t) else null,
)

internal fun StubBackend.workflow(r: Req): JsonObject {
    val (t, role) = access(r)
    val b = r.json
    val d = dispute(t, b.str("dispute_id"))
    val action = b.need("action", "Action")
    b.str("client_request_id")?.let { if (!t.seenRequests.add(it)) return obj("message" to "Already received.", "status" to d.status) }
    if (action !in workflowActions(t, d, role)) fail(409, "ACTION_NOT_ALLOWED", "That step is not available right now.")
    val disputed = d.stage.amount
    var type = action
    val message = when (action) {
        "message" -> {
            val text = b.need("message", "Message")
            if (text.length > 2000) bad("Messages can be at most 2000 characters.")
            d.messages += obj("role" to role, "message" to text, "created_at" to stamp(), "visibility" to "parties")
            type = "dispute_response"; "The $role sent a message on dispute ${d.id}."
        }
        "offer_refund" -> {
            val buyer = b.long("buyer_amount") ?: bad("Enter the amount refunded to the buyer.")
            if (buyer !in 0..disputed) bad("The refund must be between 0 and the disputed amount.")
            d.offers += obj("id" to nextId("OF"), "buyer_amount" to buyer, "seller_amount" to disputed - buyer, "status" to "pending",
                "created_at" to stamp(), "by" to role)
            type = "refund_offered"; "The $role offered a settlement: GHS ${"%.2f".format(buyer / 100.0)} back to the buyer."
        }
        "accept_offer", "reject_offer" -> {
            val o = pendingOffer(d)!!
            if (b.str("offer_id") != null && b.str("offer_id") != o.str("id")) missing("Offer")
            if (action == "reject_offer") { o.addProperty("status", "rejected"); type = "reject_refund"; "The $role declined the settlement offer." }
            else {
                o.addProperty("status", "accepted")
                d.status = "resolved"; d.resolution = "Settled by agreement"
                release(t, d.stage, o.long("seller_amount")!!, o.long("buyer_amount")!!, settled = true)
                val next = t.stages.firstOrNull { it.status == "pending" }
                if (next != null) t.continuation = obj("dispute_id" to d.id, "next_milestone_id" to next.id, "state" to "awaiting_decision",
                    "deadline" to stamp(now() + 2 * DAY), "deadline_ms" to now() + 2 * DAY, "admin_hold" to 0)
                type = "dispute_settled"; "The dispute was settled by agreement."
            }
        }
        "request_admin" -> { d.escalated = true; type = "dispute_escalated"; "The $role asked Notralo to help with dispute ${d.id}." }
        "continue_transaction" -> {
            val c = t.continuation!!
            val next = t.stage(c.str("next_milestone_id"))!!
            val n = b.int("duration") ?: next.days ?: 1
            next.days = if (b.str("unit") == "weeks") n * 7 else n
            c.addProperty("state", "continued")
            if (t.perMilestone) next.status = "awaiting_payment" else activate(t, next)
            type = "post_dispute_continuation_started"; "The transaction continues with milestone ${next.position}."
        }
        else -> { // end_transaction
            t.continuation!!.addProperty("state", "ended")
            t.stages.filter { it.status == "pending" }.forEach { s -> s.status = "cancelled"; if (s.fundedAt != null) t.refundCredited += s.amount }
            type = "transaction_ended"; "The transaction was ended after the dispute; unstarted milestones were refunded."
        }
    }
    event(t, type, role)
    notify(t, listOf(other(role)), type, "Dispute update", message)
    return obj("message" to message, "status" to d.status)
}

// ---- evidence ----
private val EVIDENCE_TYPES = setOf("image/jpeg", "image/png", "image/webp", "application/pdf")

internal fun StubBackend.uploadEvidence(r: Req): JsonObject {
    val (t, role) = access(r)
    val d = dispute(t, r.json.str("dispute_id"))
    if (d.status != "open") fail(409, "DISPUTE_CLOSED", "Evidence can only be added to an open dispute.")
    val f = r.files.firstOrNull() ?: bad("Choose a file to upload.")
    if (f.type.substringBefore(';') !in EVIDENCE_TYPES) bad("Evidence must be a JPEG, PNG, WebP image or a PDF.")
    if (f.bytes.isEmpty() || f.bytes.size > 10 * 1024 * 1024) bad("Evidence files must be between 1 byte and 10 MB.")
    val id = nextId("EVD")
    val json = obj("id" to id, "dispute_id" to d.id, "transaction_id" to t.id, "milestone_id" to d.stage.id.takeIf { d.milestone },
        "uploaded_by_role" to role, "original_name" to f.fileName, "mime_type" to f.type.substringBefore(';'), "file_size" to f.bytes.size,
        "download_url" to "${base}disputes/evidence/download.php?id=$id", "created_at" to stamp())
    evidence += Evidence(id, t, d, role, f, json)
    event(t, "evidence_uploaded", role)
    notify(t, listOf(other(role)), "evidence_uploaded", "New evidence", "The $role added evidence to dispute ${d.id}.")
    return obj("evidence" to json)
}

private fun StubBackend.evidenceFor(r: Req, id: String?): Evidence {
    val e = evidence.find { it.id == id } ?: missing("Evidence")
    access(r, e.txn.id)
    return e
}

internal fun StubBackend.downloadEvidence(r: Req): MockResponse {
    val e = evidenceFor(r, r.q("id"))
    return MockResponse().setHeader("Content-Type", e.part.type).setHeader("Content-Disposition", "attachment; filename=\"${e.part.fileName}\"")
        .setBody(Buffer().write(e.part.bytes))
}

internal fun StubBackend.deleteEvidence(r: Req): JsonObject {
    val e = evidenceFor(r, r.json.str("evidence_id"))
    val (_, role) = access(r, e.txn.id)
    if (role != e.role) fail(403, "FORBIDDEN", "Only the party who uploaded this evidence can remove it.")
    if (e.dispute.status != "open") fail(409, "DISPUTE_CLOSED", "Evidence of a closed dispute cannot be removed.")
    evidence.remove(e)
    event(e.txn, "evidence_removed", role)
    return obj("deleted" to true, "evidence_id" to e.id)
}

// ---- refund wallet and seller withdrawals per transaction ----
private fun paid(t: Txn, role: String) = t.withdrawals.filter { it.str("beneficiary_role") == role }.sumOf { it.long("requested_amount")!! }
private fun quoteId(t: Txn, role: String, gross: Long) = "Q-${t.id}-$role-$gross"
private fun withdrawalRows(t: Txn, role: String) = t.withdrawals.filter { it.str("beneficiary_role") == role }.map {
    obj("id" to it.str("withdrawal_id"), "status" to it.str("status"), "requested_amount" to it.long("requested_amount"),
        "fee_charged" to it.long("fee_charged"), "amount_paid_out" to it.long("amount_paid_out"), "requested_at" to it.str("requested_at"),
        "payout_mode" to "manual")
}

internal fun StubBackend.refundWallet(t: Txn): JsonObject {
    val gross = t.refundCredited - paid(t, "buyer")
    return obj("credited" to t.refundCredited, "reserved_or_paid" to paid(t, "buyer"), "available" to gross, "legacy_review_required" to false,
        "quote" to if (gross <= 0) null else obj("gross" to gross, "fee" to payoutFee(gross), "net" to gross - payoutFee(gross),
            "minimum" to MIN_WITHDRAWAL, "can_withdraw" to (gross >= MIN_WITHDRAWAL), "quote_id" to quoteId(t, "buyer", gross), "payout_mode" to "manual"),
        "withdrawals" to withdrawalRows(t, "buyer"))
}

private fun StubBackend.trackJson(t: Txn): JsonObject {
    val gross = t.sellerCredited - paid(t, "seller")
    val shop = t.shop
    return obj("channel" to if (shop != null) "shop_wallet" else "transaction", "track_allowed" to (shop == null),
        "message" to if (shop != null) "Released funds go to the ${shop.displayName} wallet in your Master Dashboard."
        else "Released funds for this transaction can be withdrawn here.",
        "master_dashboard_available" to (shop != null), "payout_mode" to "manual", "available" to gross, "fee" to if (gross > 0) payoutFee(gross) else 0,
        "net" to if (gross > 0) gross - payoutFee(gross) else 0, "minimum" to MIN_WITHDRAWAL, "can_withdraw" to (shop == null && gross >= MIN_WITHDRAWAL),
        "withdrawals" to withdrawalRows(t, "seller"))
}

internal fun StubBackend.trackWithdraw(r: Req): JsonObject {
    val (t, role) = access(r)
    val b = r.json
    val gross = (if (role == "buyer") t.refundCredited else if (t.shop == null) t.sellerCredited else 0) - paid(t, role)
    if (gross < MIN_WITHDRAWAL) fail(409, "NOTHING_TO_WITHDRAW", "There is not enough to withdraw (minimum GHS 10.00).")
    if (b.str("confirmed_quote") != quoteId(t, role, gross)) fail(409, "QUOTE_CHANGED", "The amount changed. Review the new quote and confirm again.")
    val w = payoutRequest(b, gross).apply { addProperty("beneficiary_role", role); addProperty("transaction_id", t.id) }
    t.withdrawals += w
    event(t, "withdrawal_requested", role)
    note("T:${t.id}:$role", "withdrawal_requested", "Withdrawal requested", "GHS ${"%.2f".format(w.long("amount_paid_out")!! / 100.0)} will be paid to your account.", t.id)
    return obj("withdrawal_id" to w.str("withdrawal_id"), "beneficiary_role" to role, "requested_amount" to gross, "fee_charged" to w.long("fee_charged"),
        "amount_paid_out" to w.long("amount_paid_out"), "status" to "pending", "payout_mode" to "manual", "message" to "Withdrawal request received.")
}

/** Checks bank details and records a pending manual payout of [gross]; returns the stored record. */
internal fun StubBackend.payoutRequest(b: JsonObject, gross: Long): JsonObject {
    val bank = b.need("bank_code", "Bank")
    if (seed.list("banks").none { it.str("code") == bank }) bad("Choose a bank from the list.")
    val number = b.need("account_number", "Account number")
    if (!number.matches(Regex("^[0-9]{6,20}$"))) bad("Enter a valid account number.")
    val name = b.need("account_name", "Account name")
    val w = obj("withdrawal_id" to nextId("WD"), "requested_amount" to gross, "fee_charged" to payoutFee(gross),
        "amount_paid_out" to gross - payoutFee(gross), "bank_code" to bank, "account_number_masked" to "•••• " + number.takeLast(4),
        "account_name" to name, "status" to "pending", "payout_mode" to "manual", "requested_at" to stamp(), "updated_at" to stamp())
    allWithdrawals += w
    return w
}
