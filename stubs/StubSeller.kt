// Stand-in for the Notralo backend: an in-memory replacement of the Notralo API for the tests and the
// start command. This file: shops (create, dashboard, profile, phone change, photo), products, orders,
// the shop wallet and its withdrawals, withdrawal PIN, referrals, public stores and home search.
package com.prilevio.notralo.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject

class Shop(
    val id: String, val owner: Master, var displayName: String, var sellerName: String, val email: String, var phone: String,
    val phoneCountry: String?, val identityType: String, val identityNumber: String, val slug: String, val referralCode: String,
    val referredBy: Shop?,
) {
    var verified = false
    var active = true
    var photoUrl: String? = null
    var pin: String? = null
    var pinUpdated: String? = null
    var nameChangedAt: Long? = null
    var pendingPhone: Pair<String, String>? = null
    val products = mutableListOf<Product>()
    val ledger = mutableListOf<JsonObject>()
    val withdrawals = mutableListOf<JsonObject>()
    val batches = mutableListOf<JsonObject>()
    val unbatched = mutableSetOf<String>()
    var balance = 0L
    var lifetime = 0L
    val created = stamp()

    fun credit(amount: Long, type: String, txn: String?, note: String) {
        balance += amount
        if (amount > 0) { lifetime += amount; txn?.let(unbatched::add) }
        ledger += obj("id" to "LE-$id-${ledger.size + 1}", "entry_type" to type, "amount" to amount, "balance_after" to balance,
            "source_transaction_id" to txn, "note" to note, "created_at" to stamp())
    }
}

class Product(val id: String, val shop: Shop) {
    var title = ""
    var description: String? = null
    var price = 0L
    var stock = 0
    var categoryId: String? = null
    var paymentType = "single"
    var paymentMode = "full_order"
    var milestones = JsonArray()
    val images = mutableListOf<String>()
    var active = true
    var deleted = false
}

private val PIN = Regex("^[0-9]{4,6}$")

// ---- shops ----
private fun StubBackend.slugFor(name: String): String {
    val root = name.lowercase().replace(Regex("['’]"), "").replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "shop" }
    return generateSequence(1) { it + 1 }.map { if (it == 1) root else "$root-$it" }.first { s -> shops.none { it.slug == s } }
}

/** Validates a SellerCreateRequest-shaped body and opens the shop for [m]. */
internal fun StubBackend.openShop(m: Master, b: JsonObject): Shop {
    if (m.shop != null) fail(409, "SHOP_EXISTS", "Your Master account already has a shop.")
    val name = b.need("display_name", "Shop name")
    if (name.length !in 3..60) bad("The shop name must be 3 to 60 characters.")
    val email = b.need("email", "Email").lowercase()
    val phone = b.need("phone", "Phone")
    if (phoneDigits(phone).length !in 8..15) bad("Enter a valid phone number.")
    val country = b.need("phone_country", "Phone country").uppercase()
    if (seed.list("countries").none { it.str("iso") == country }) bad("Choose a supported country.")
    val type = b.need("identity_type", "Identity type")
    val number = b.need("identity_number", "Identity number").uppercase().let { if (type == "passport") it.replace(Regex("[\\s-]+"), "") else it }
    val ok = when (type) { "ghana_card" -> number.matches(Regex("^GHA-[0-9]{9}-[0-9]$")); "passport" -> number.matches(Regex("^[A-Z0-9]{5,20}$")); else -> false }
    if (!ok) bad("Enter a valid Ghana Card or passport number.")
    val pin = b.need("withdrawal_pin", "Withdrawal PIN")
    if (!pin.matches(PIN)) bad("The withdrawal PIN must be 4 to 6 digits.")
    if (pin != b.str("withdrawal_pin_confirm")) bad("The withdrawal PINs do not match.")
    val ref = b.str("ref_code")?.uppercase()
    val s = Shop(nextId("SL"), m, name, b.str("seller_name") ?: m.name, email, phone, country, type, number, slugFor(name),
        "REF" + token(6).uppercase(), shops.find { it.referralCode == ref })
    s.pin = pin; s.pinUpdated = stamp()
    shops += s
    m.shop = s
    return s
}

internal fun StubBackend.createShop(r: Req): JsonObject {
    val m = master(r)
    requireLegal(r.json)
    val s = openShop(m, r.json)
    note("M:${m.id}", "shop_created", "Shop created", "${s.displayName} is now open at ${shopUrl(s)}.")
    s.referredBy?.let { note("M:${it.owner.id}", "referral_joined", "New referred seller", "${s.displayName} joined with your referral code.") }
    return obj("seller_link_id" to s.id, "slug" to s.slug, "shop_url" to shopUrl(s), "uses_master_account" to true, "master_account_id" to m.id,
        "referral_code" to s.referralCode, "referral_enabled" to true, "display_name" to s.displayName, "seller_name" to s.sellerName,
        "email" to s.email, "referred_by" to (s.referredBy != null))
}

internal fun StubBackend.shopUrl(s: Shop) = "${origin}s/${s.slug}"
internal fun StubBackend.orders(s: Shop) = txns.values.filter { it.shop == s }.reversed()

private fun StubBackend.orderJson(t: Txn) = obj("transaction_id" to t.id, "title" to t.j.str("title"), "buyer_name" to t.j.str("buyer_name"),
    "buyer_contact" to t.j.str("buyer_contact"), "amount" to t.amount, "currency" to "GHS", "status" to status(t), "created_at" to t.j.str("created_at"),
    "items" to t.items.map { it.asJsonObject.let { i -> obj("title" to i.str("title"), "unit_price" to i.long("unit_price"),
        "quantity" to i.int("quantity"), "total" to i.long("subtotal")) } })

internal fun StubBackend.sellerDashboard(s: Shop): JsonObject {
    val os = orders(s)
    val by = os.groupingBy { status(it).let { st -> if (st == "completed") "released" else st } }.eachCount()
    val batch = s.batches.lastOrNull { it.str("status") == "pending" }
    return obj("seller_link_id" to s.id, "display_name" to s.displayName, "slug" to s.slug, "product_count" to s.products.count { !it.deleted },
        "shop_url" to shopUrl(s), "seller_payment_url" to "${origin}pay/${s.slug}", "referral_url" to "${origin}join?ref=${s.referralCode}",
        "referral_code" to s.referralCode, "referral_enabled" to true, "wallet" to obj("balance" to s.balance, "lifetime_earned" to s.lifetime),
        "orders" to obj("total" to os.size, "paid" to os.count { it.funded }, "total_escrowed" to os.filter { it.funded }.sumOf { it.amount },
            *listOf("created", "funded", "delivered", "released", "disputed", "dispute_settled", "refunded", "cancelled").map { it to (by[it] ?: 0) }.toTypedArray()),
        "recent_orders" to os.take(5).map { orderJson(it) }, "available_to_withdraw" to s.balance, "withdrawal_pin_set" to (s.pin != null),
        "withdrawal_pin_updated_at" to s.pinUpdated,
        "pending_withdrawal_batch" to batch?.let { obj("id" to it.str("batch_id"), "total_paid_out" to it.long("total_paid_out"),
            "txn_count" to it.int("txn_count"), "requested_at" to it.str("requested_at"), "status" to "pending", "payout_mode" to "manual",
            "transfer_state" to "awaiting_review") })
}

internal fun StubBackend.masterDashboard(m: Master) = obj("master_account" to masterJson(m), "shop" to m.shop?.let { sellerDashboard(it) },
    "transactions" to txns.values.reversed().mapNotNull { t ->
        val role = when (m) { t.buyerMaster -> "buyer"; t.sellerMaster -> "seller"; else -> return@mapNotNull null }
        obj("id" to t.id, "title" to t.j.str("title"), "description" to t.j.str("description"), "amount" to t.amount, "currency" to "GHS",
            "status" to status(t), "role" to role, "is_milestone" to t.milestone, "funding_mode" to t.j.str("funding_mode"), "created_at" to t.j.str("created_at"))
    })

internal fun StubBackend.sellerOrders(r: Req): JsonObject {
    val filter = r.json.str("status")
    val all = orders(shopOf(r)).filter { filter == null || status(it) == filter }
    val page = (r.json.int("page") ?: 1).coerceAtLeast(1)
    return obj("orders" to all.drop((page - 1) * 20).take(20).map { orderJson(it) }, "total" to all.size, "page" to page, "per_page" to 20,
        "has_more" to (page * 20 < all.size))
}

// ---- products ----
internal fun StubBackend.productJson(p: Product) = obj("id" to p.id, "title" to p.title, "description" to p.description, "price" to p.price,
    "stock_qty" to p.stock, "in_stock" to (p.stock > 0), "is_active" to p.active, "image_url" to p.images.firstOrNull(), "image_urls" to p.images,
    "product_url" to "${shopUrl(p.shop)}/${p.id}", "payment_type" to p.paymentType, "payment_mode" to p.paymentMode, "milestones" to p.milestones,
    "category_id" to p.categoryId, "category_path" to categoryPath(p.categoryId))

private fun StubBackend.tier(s: Shop) = seed.list("product_tiers").last { s.lifetime >= it.long("min_sales_amount")!! }

internal fun StubBackend.sellerProducts(s: Shop): JsonObject {
    val next = seed.list("product_tiers").firstOrNull { s.lifetime < it.long("min_sales_amount")!! }
    return obj("products" to s.products.filter { !it.deleted }.map { productJson(it) }, "product_count" to s.products.count { !it.deleted },
        "product_limit" to tier(s).int("product_limit"), "total_sales" to s.lifetime, "next_tier" to next)
}

/** Applies product fields from [b] (JSON body or form parts), checking them; absent fields keep their value. */
private fun StubBackend.applyProduct(p: Product, b: JsonObject, creating: Boolean) {
    fun has(k: String) = creating || b.has(k) && !b[k].isJsonNull
    if (has("title")) p.title = b.need("title", "Title").also { if (it.length > 120) bad("The title can be at most 120 characters.") }
    if (has("description")) p.description = b.str("description")
    if (has("price")) p.price = b.long("price")?.takeIf { it >= 100 } ?: bad("The price must be at least GHS 1.00.")
    if (has("stock_qty")) p.stock = b.int("stock_qty")?.takeIf { it in 0..100_000 } ?: bad("Stock must be between 0 and 100000.")
    if (has("category_id")) p.categoryId = b.str("category_id")?.also { if (category(it) == null) bad("Choose a category from the list.") }
    if (has("payment_type")) p.paymentType = b.str("payment_type")?.takeIf { it in setOf("single", "milestone") } ?: bad("Choose a payment type.")
    if (has("payment_mode")) p.paymentMode = b.str("payment_mode")?.takeIf { it in setOf("full_order", "pay_per_milestone") } ?: "full_order"
    if (has("milestones")) {
        val raw = b["milestones"]
        val list = (if (raw != null && raw.isJsonPrimitive) runCatching { com.google.gson.JsonParser.parseString(raw.asString) }.getOrNull() else raw)
            ?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }.orEmpty()
        p.milestones = j(list.mapIndexed { i, m -> obj("position" to i + 1, "title" to m.str("title"), "description" to m.str("description"),
            "amount" to m.long("amount"), "delivery_days" to m.int("delivery_days")) }) as JsonArray
    }
    if (p.paymentType == "single") { p.milestones = JsonArray(); p.paymentMode = "full_order" }
    else {
        val ms = p.milestones.map { it.asJsonObject }
        if (ms.size !in 2..10) bad("A milestone product needs 2 to 10 milestones.")
        if (ms.any { it.str("title") == null || (it.long("amount") ?: 0) <= 0 || (it.int("delivery_days") ?: 0) !in 1..365 })
            bad("Each milestone needs a title, an amount and 1 to 365 delivery days.")
        if (ms.sumOf { it.long("amount")!! } != p.price) bad("The milestone amounts must add up to the price.")
    }
}

private fun StubBackend.addPhotos(p: Product, files: List<FilePart>) {
    if (files.any { !it.type.startsWith("image/") }) bad("Photos must be images.")
    if (p.images.size + files.size > 5) bad("A product can have at most 5 photos.")
    files.forEach { p.images += storeMedia(it) }
}

internal fun StubBackend.addProduct(r: Req): JsonObject {
    val s = shopOf(r)
    if (s.products.count { !it.deleted } >= tier(s).int("product_limit")!!) fail(409, "PRODUCT_LIMIT_REACHED", "Your shop has reached its product limit.")
    val p = Product(nextId("PR"), s)
    applyProduct(p, r.json, true)
    addPhotos(p, r.files)
    s.products += p
    return productJson(p)
}

private fun StubBackend.product(r: Req) =
    shopOf(r).products.find { it.id == r.json.str("product_id") && !it.deleted } ?: missing("Product")

internal fun StubBackend.productAction(r: Req): JsonObject {
    val p = product(r)
    when (val a = r.json.need("action", "Action")) {
        "update" -> applyProduct(p, r.json, false)
        "activate", "deactivate" -> p.active = a == "activate"
        "delete" -> { p.deleted = true; p.active = false }
        else -> bad("Unknown product action.")
    }
    return obj("product_id" to p.id, "action" to r.json.str("action"), "is_active" to p.active, "deleted" to p.deleted)
}

internal fun StubBackend.productPhoto(r: Req): JsonObject {
    val p = product(r)
    if (r.files.isEmpty()) bad("Choose at least one photo.")
    addPhotos(p, r.files)
    return obj("product_id" to p.id, "image_urls" to p.images)
}

// ---- profile ----
private fun StubBackend.profileJson(s: Shop): JsonObject {
    val next = s.nameChangedAt?.let { it + 30 * DAY }
    return obj("seller_link_id" to s.id, "display_name" to s.displayName, "seller_name" to s.sellerName, "email" to s.email, "phone" to s.phone,
        "slug" to s.slug, "shop_url" to shopUrl(s), "is_verified" to s.verified, "is_active" to s.active, "identity_type" to s.identityType,
        "identity_number" to "•".repeat((s.identityNumber.length - 4).coerceAtLeast(0)) + s.identityNumber.takeLast(4),
        "profile_photo_url" to s.photoUrl, "display_name_next_change_at" to next?.let(::stamp), "can_change_display_name" to (next == null || next <= now()))
}

internal fun StubBackend.profile(r: Req): JsonObject {
    val s = shopOf(r)
    val b = r.json
    when (b.need("action", "Action")) {
        "view" -> {}
        "update" -> {
            val name = b.need("display_name", "Shop name")
            if (name.length !in 3..60) bad("The shop name must be 3 to 60 characters.")
            if (name != s.displayName) {
                if (!profileJson(s).flag("can_change_display_name")) fail(409, "DISPLAY_NAME_LOCKED", "The shop name can be changed once every 30 days.")
                s.displayName = name; s.nameChangedAt = now()
            }
            s.sellerName = b.need("seller_name", "Seller name")
        }
        "request_phone_change" -> {
            val phone = b.need("phone", "Phone")
            if (phoneDigits(phone).length !in 8..15) bad("Enter a valid phone number.")
            val code = digits(6)
            s.pendingPhone = phone to code
            send(s.email, "Your Notralo phone verification code is $code.", code)
            return obj("requested" to true, "phone" to phone)
        }
        "verify_phone_change" -> {
            val (phone, code) = s.pendingPhone ?: fail(409, "NO_PHONE_CHANGE", "Request a verification code first.")
            if (b.str("code") != code)
                fail(403, "INVALID_VERIFICATION_CODE", "That verification code is incorrect.")
            s.phone = phone; s.pendingPhone = null
            note("M:${s.owner.id}", "phone_changed", "Phone number changed", "Your shop phone number is now $phone.")
            return obj("verified" to true, "phone" to phone)
        }
        else -> bad("Unknown profile action.")
    }
    return profileJson(s)
}

internal fun StubBackend.profilePhoto(r: Req): JsonObject {
    val s = shopOf(r)
    val f = r.files.firstOrNull()?.takeIf { it.type.startsWith("image/") } ?: bad("Choose an image.")
    s.photoUrl = storeMedia(f)
    return obj("profile_photo_url" to s.photoUrl!!)
}

// ---- withdrawal PIN and wallet ----
internal fun StubBackend.withdrawalPin(r: Req): JsonObject {
    val s = shopOf(r)
    val b = r.json
    val action = b.need("action", "Action")
    if (action == "set" || action == "update") {
        if (action == "set" && s.pin != null) fail(409, "WITHDRAWAL_PIN_EXISTS", "A withdrawal PIN is already set. Change it instead.")
        if (action == "update" && b.str("current_pin") != s.pin) fail(403, "INVALID_WITHDRAWAL_PIN", "The current withdrawal PIN is incorrect.")
        val pin = b.str("new_pin") ?: ""
        if (!pin.matches(PIN)) bad("The withdrawal PIN must be 4 to 6 digits.")
        if (pin != b.str("confirm_pin")) bad("The PINs do not match.")
        s.pin = pin; s.pinUpdated = stamp()
        note("M:${s.owner.id}", "withdrawal_pin_changed", "Withdrawal PIN updated", "The withdrawal PIN of ${s.displayName} was ${action}.")
    }
    return obj("withdrawal_pin_set" to (s.pin != null), "withdrawal_pin_updated_at" to s.pinUpdated,
        "message" to if (action == "set" || action == "update") "Withdrawal PIN saved." else null)
}

private fun checkPin(s: Shop, b: JsonObject) {
    if (s.pin == null) fail(409, "WITHDRAWAL_PIN_REQUIRED", "Set a withdrawal PIN first.")
    if (b.str("withdrawal_pin") != s.pin) fail(403, "INVALID_WITHDRAWAL_PIN", "The withdrawal PIN is incorrect.")
}

private fun StubBackend.shopPayout(s: Shop, b: JsonObject, gross: Long): JsonObject {
    val w = payoutRequest(b, gross)
    s.withdrawals += w
    s.credit(-gross, "withdrawal", null, "Withdrawal ${w.str("withdrawal_id")}")
    note("M:${s.owner.id}", "withdrawal_requested", "Withdrawal requested", "GHS ${"%.2f".format(w.long("amount_paid_out")!! / 100.0)} will be paid to ${w.str("account_name")}.")
    return w
}

internal fun StubBackend.walletWithdraw(r: Req): JsonObject {
    val s = shopOf(r)
    val b = r.json
    val amount = b.long("amount") ?: bad("Enter an amount.")
    if (amount < MIN_WITHDRAWAL) bad("The minimum withdrawal is GHS 10.00.")
    if (amount > s.balance) fail(409, "INSUFFICIENT_BALANCE", "The amount is more than your available balance.")
    checkPin(s, b)
    val w = shopPayout(s, b, amount)
    if (s.balance == 0L) s.unbatched.clear()
    return obj("withdrawal_id" to w.str("withdrawal_id"), "requested_amount" to amount, "fee_charged" to w.long("fee_charged"),
        "amount_paid_out" to w.long("amount_paid_out"), "status" to "pending")
}

internal fun StubBackend.batchWithdraw(r: Req): JsonObject {
    val s = shopOf(r)
    val b = r.json
    val gross = s.balance
    val quote = "BQ-${s.id}-$gross-${s.unbatched.size}"
    if (b.flag("quote_only")) return obj("quote_id" to quote, "total_requested" to gross, "total_fee" to if (gross > 0) payoutFee(gross) else 0,
        "total_paid_out" to if (gross > 0) gross - payoutFee(gross) else 0, "can_withdraw" to (gross >= MIN_WITHDRAWAL && s.pin != null), "minimum" to MIN_WITHDRAWAL)
    if (gross < MIN_WITHDRAWAL) fail(409, "NOTHING_TO_WITHDRAW", "There is not enough released money to withdraw (minimum GHS 10.00).")
    if (b.str("confirmed_quote") != quote) fail(409, "QUOTE_CHANGED", "Your balance changed. Review the new quote and confirm again.")
    checkPin(s, b)
    val count = s.unbatched.size
    val w = shopPayout(s, b, gross)
    s.unbatched.clear()
    val batch = obj("batch_id" to nextId("BW"), "txn_count" to count, "total_requested" to gross, "total_paid_out" to w.long("amount_paid_out"),
        "status" to "pending", "payout_mode" to "manual", "requested_at" to stamp())
    s.batches += batch
    return batch
}

internal fun StubBackend.walletSummary(s: Shop) = obj("seller_link_id" to s.id, "display_name" to s.displayName, "balance" to s.balance,
    "lifetime_earned" to s.lifetime, "available_to_withdraw" to s.balance,
    "pending_withdrawal" to s.withdrawals.lastOrNull { it.str("status") == "pending" }?.let {
        obj("id" to it.str("withdrawal_id"), "requested_amount" to it.long("requested_amount"), "fee_charged" to it.long("fee_charged"),
            "amount_paid_out" to it.long("amount_paid_out"), "status" to "pending", "requested_at" to it.str("requested_at"))
    })

private fun page(r: Req, rows: List<JsonObject>, key: String): JsonObject {
    val limit = (r.json.int("limit") ?: 20).coerceIn(1, 100)
    val offset = (r.json.int("offset") ?: 0).coerceAtLeast(0)
    return obj("total" to rows.size, "limit" to limit, "offset" to offset, "has_more" to (offset + limit < rows.size), key to rows.drop(offset).take(limit))
}

internal fun StubBackend.walletLedger(r: Req) = page(r, shopOf(r).ledger.reversed(), "entries")

internal fun StubBackend.walletWithdrawals(r: Req) = page(r, shopOf(r).withdrawals.reversed().map { w ->
    w.deepCopy().apply { add("id", remove("withdrawal_id")); remove("payout_mode"); add("admin_note", null); add("reversed_at", null) }
}, "withdrawals")

// ---- referrals ----
internal fun StubBackend.referralStats(s: Shop): JsonObject {
    val rate = seed.getAsJsonObject("config").get("referral_rate_percent").asDouble
    fun commission(ts: List<Txn>, done: Boolean) = ts.filter { it.funded && (status(it) in setOf("released", "completed")) == done }
        .sumOf { Math.round(it.fee * rate / 100) }
    val referred = shops.filter { it.referredBy == s }
    val attributed = txns.values.filter { it.j.str("referred_by_code") == s.referralCode }
    val earned = commission(attributed, true)
    return obj("referral_code" to s.referralCode, "referral_enabled" to true, "referred_sellers_count" to referred.size,
        "total_commission_earned" to earned, "effective_rate_percent" to rate, "pending_commission" to commission(attributed, false),
        "available_balance" to earned, "referred_sellers" to referred.map { rs ->
            obj("id" to rs.id, "display_name" to rs.displayName, "joined_at" to rs.created, "commission_earned" to commission(attributed.filter { it.shop == rs }, true))
        })
}

// ---- public stores ----
private fun StubBackend.storeItem(s: Shop) = obj("seller_link_id" to s.id, "display_name" to s.displayName, "slug" to s.slug,
    "shop_url" to shopUrl(s), "product_count" to s.products.count { it.active && !it.deleted }, "is_verified" to s.verified, "profile_photo_url" to s.photoUrl)

private fun matches(q: String, vararg text: String?) = q.isEmpty() || text.any { it?.contains(q, ignoreCase = true) == true }

internal fun StubBackend.storeList(r: Req): JsonObject {
    val q = r.q("q")?.trim().orEmpty()
    val list = shops.filter { it.active && matches(q, it.displayName, it.slug) }.map { storeItem(it) }
    return obj("stores" to list, "total" to list.size)
}

internal fun StubBackend.storeDetail(r: Req): JsonObject {
    val s = shops.find { it.slug == r.q("slug") && it.active } ?: missing("Store")
    return obj("seller_link_id" to s.id, "display_name" to s.displayName, "slug" to s.slug, "shop_url" to shopUrl(s), "is_verified" to s.verified,
        "profile_photo_url" to s.photoUrl, "products" to s.products.filter { it.active && !it.deleted }.map { productJson(it) })
}

internal fun StubBackend.homeSearch(r: Req): JsonObject {
    val q = r.q("q")?.trim().orEmpty()
    val stores = shops.filter { it.active && matches(q, it.displayName, it.slug) }.map { storeItem(it) }
    val products = if (q.isEmpty()) emptyList() else shops.filter { it.active }.flatMap { s ->
        s.products.filter { it.active && !it.deleted && matches(q, it.title, it.description) }.map { p ->
            obj("id" to p.id, "title" to p.title, "description" to p.description, "price" to p.price, "stock_qty" to p.stock, "in_stock" to (p.stock > 0),
                "image_url" to p.images.firstOrNull(), "seller_link_id" to s.id, "store_name" to s.displayName, "store_slug" to s.slug, "store_verified" to s.verified)
        }
    }
    return obj("query" to q, "stores" to stores, "products" to products, "total" to stores.size + products.size)
}

// ---- seed ----
/** Opens the seed file's demo Master accounts, with their shops and products. */
internal fun StubBackend.seedDemo() = seed.list("demo_masters").forEach { d ->
    val m = Master(nextId("MA"), d.str("display_name")!!, d.str("email")!!, d.str("phone")!!, d.str("master_code")!!)
    masters += m
    val sj = d.getAsJsonObject("shop") ?: return@forEach
    // A shop seeded without a withdrawal PIN opens with a stand-in one that is then taken away.
    val pin = sj.str("withdrawal_pin")
    val s = openShop(m, sj.deepCopy().apply { addProperty("withdrawal_pin", pin ?: "0000"); addProperty("withdrawal_pin_confirm", pin ?: "0000") })
    if (pin == null) { s.pin = null; s.pinUpdated = null }
    s.verified = sj.flag("verified")
    sj.list("products").forEach { pj -> s.products += Product(nextId("PR"), s).also { applyProduct(it, pj, true) } }
}
