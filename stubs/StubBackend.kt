// Stand-in for the Notralo backend: an in-memory replacement of the Notralo API for the tests and the
// start command (see stubs/README.md). It never ships in the app. This file: server, routing, envelope,
// sessions and auth, Master accounts and recovery, and the public test-facing API.
package com.prilevio.notralo.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.net.InetAddress
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** A failed call: HTTP status, machine code and message, sent in the error envelope. */
class ApiFail(val status: Int, val code: String, message: String) : Exception(message)

internal fun fail(status: Int, code: String, message: String): Nothing = throw ApiFail(status, code, message)
internal fun bad(message: String): Nothing = fail(422, "VALIDATION_ERROR", message)
internal fun missing(what: String): Nothing = fail(404, "NOT_FOUND", "$what was not found.")

internal const val MINUTE = 60_000L
internal const val DAY = 86_400_000L
internal const val ACCESS_SECONDS = 900
internal const val REFRESH_DAYS = 30

internal fun now() = System.currentTimeMillis()
internal fun stamp(ms: Long = now()): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))

/** Builds a JSON tree from plain Kotlin values (null, String, Number, Boolean, lists, maps, JSON). */
internal fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Iterable<*> -> JsonArray().apply { v.forEach { add(j(it)) } }
    is Map<*, *> -> JsonObject().apply { v.forEach { (k, x) -> add(k.toString(), j(x)) } }
    else -> JsonPrimitive(v.toString())
}

internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject = j(mapOf(*pairs)) as JsonObject

internal fun JsonObject.str(k: String): String? =
    get(k)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }
internal fun JsonObject.long(k: String): Long? = str(k)?.let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() }
internal fun JsonObject.int(k: String): Int? = long(k)?.toInt()
internal fun JsonObject.flag(k: String): Boolean = str(k)?.lowercase() in setOf("true", "1")
internal fun JsonObject.need(k: String, label: String): String = str(k) ?: bad("$label is required.")
internal fun JsonObject.list(k: String): List<JsonObject> =
    get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonObject }?.map { it.asJsonObject }.orEmpty()

class FilePart(val name: String, val fileName: String, val type: String, val bytes: ByteArray)

/** One incoming call: path relative to /api/v1/, query, headers, and the body as JSON or form parts. */
class Req(val method: String, val path: String, val url: HttpUrl, val headers: Headers, private val raw: ByteArray) {
    val files = mutableListOf<FilePart>()
    val json: JsonObject = parse()
    fun q(name: String): String? = url.queryParameter(name)

    private fun parse(): JsonObject {
        val type = headers["Content-Type"]?.toMediaTypeOrNull()
        val boundary = type?.parameter("boundary")
        if (type?.subtype != "form-data" || boundary == null) {
            return runCatching { JsonParser.parseString(String(raw)).asJsonObject }.getOrElse { JsonObject() }
        }
        val form = JsonObject()
        MultipartReader(Buffer().write(raw), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val cd = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("""(?:^|;)\s*name="([^"]*)"""").find(cd)?.groupValues?.get(1) ?: continue
                val file = Regex("""filename="([^"]*)"""").find(cd)?.groupValues?.get(1)
                val bytes = part.body.readByteArray()
                if (file == null) form.addProperty(name, String(bytes))
                else files += FilePart(name, file, part.headers["Content-Type"] ?: "application/octet-stream", bytes)
            }
        }
        return form
    }
}

class Master(val id: String, var name: String, val email: String, var phone: String, var code: String) {
    var shop: Shop? = null
    val created = stamp()
}

class Session(val id: String, val type: String, val role: String, val master: Master?, val txn: Txn?, val device: String?) {
    var access = ""
    var refresh = ""
    var accessExp = 0L
    var refreshExp = 0L
    var lastUsed = now()
    val created = now()
    val principal get() = master?.let { "M:${it.id}" } ?: "T:${txn!!.id}:$role"
}

class StubBackend {
    // ---- public test-facing API ----
    /** When true, app/status reports maintenance (the app then blocks). */
    @Volatile var maintenance = false
    /** Version codes app/status compares the sent version_code with; seeded from stub-seed.json. */
    @Volatile var latestVersionCode: Int
    @Volatile var minimumVersionCode: Int
    /** Every answer waits this long before its headers go out, as a slow network would. */
    @Volatile var answerDelayMillis = 0L

    fun start(port: Int = 0): String {
        val s = MockWebServer()
        s.dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = handle(request).setHeadersDelay(answerDelayMillis, TimeUnit.MILLISECONDS) }
        s.start(InetAddress.getByName("127.0.0.1"), port)
        server = s
        origin = "http://127.0.0.1:${s.port}/"
        return base
    }

    fun shutdown() { server?.shutdown(); server = null }

    /** Billing stand-in: the charge with this reference is now paid, and its transaction is funded. */
    fun markPaid(reference: String): Unit = synchronized(this) {
        val c = charges.find { it.reference == reference } ?: error("No charge with reference $reference")
        settleCharge(c)
    }

    /**
     * The next call to [path] (relative, e.g. "payments/verify.php", or with its method first, e.g.
     * "GET support/tickets.php") answers [status] instead.
     */
    fun failNext(path: String, status: Int, retryAfterSeconds: Int? = null): Unit = synchronized(this) {
        failures.getOrPut(path.removePrefix("/").removePrefix("api/v1/")) { ArrayDeque() }.add(status to retryAfterSeconds)
    }

    /** Every access token issued so far is now expired; refresh tokens still work. */
    fun expireTokens(): Unit = synchronized(this) { sessions.forEach { it.accessExp = now() - 1 } }

    /** Email (or phone) -> last code sent to it: Master recovery, phone change, transaction codes. */
    val sentCodes: Map<String, String> get() = synchronized(this) { codes.toMap() }
    /** Every message the stub "sent" (printed as the email/SMS stand-in): address to text, oldest first. */
    val outbox: List<Pair<String, String>> get() = synchronized(this) { mail.toList() }

    /** What the stub holds about a transaction: the buyer's view plus both access codes, or null. */
    fun transaction(id: String): JsonObject? = synchronized(this) {
        txns[id]?.let { t -> lookupJson(t, "buyer").apply { addProperty("buyer_code", t.buyerCode); addProperty("seller_code", t.sellerCode) } }
    }
    fun products(storeSlug: String): List<JsonObject> = synchronized(this) {
        shops.find { it.slug == storeSlug }?.products?.filter { !it.deleted }?.map { productJson(it) }.orEmpty()
    }
    fun tickets(): List<JsonObject> = synchronized(this) { tickets.map { ticketDetail(it) } }
    fun privacyRequests(): List<JsonObject> = synchronized(this) { privacy.map { it.deepCopy() } }
    fun withdrawals(): List<JsonObject> = synchronized(this) { allWithdrawals.map { it.deepCopy() } }
    fun evidence(): List<JsonObject> = synchronized(this) { evidence.map { it.json.deepCopy() } }
    fun notifications(): List<JsonObject> = synchronized(this) { notes.map { it.deepCopy() } }

    // ---- state ----
    internal val seed: JsonObject = javaClass.classLoader.getResourceAsStream("stub-seed.json")!!
        .reader().use { JsonParser.parseReader(it).asJsonObject }
    internal var server: MockWebServer? = null
    internal var origin = "http://127.0.0.1/"
    internal val base get() = "${origin}api/v1/"
    internal val random = SecureRandom()
    private var seq = 1000
    internal fun nextId(prefix: String) = "$prefix${++seq}"
    internal fun token(n: Int = 32) = (1..n).map { "abcdefghijkmnpqrstuvwxyz23456789"[random.nextInt(32)] }.joinToString("")
    internal fun digits(n: Int) = (1..n).map { random.nextInt(10) }.joinToString("")

    internal val masters = mutableListOf<Master>()
    internal val sessions = mutableListOf<Session>()
    internal val shops = mutableListOf<Shop>()
    internal val txns = linkedMapOf<String, Txn>()
    internal val charges = mutableListOf<Charge>()
    internal val evidence = mutableListOf<Evidence>()
    internal val media = mutableMapOf<String, Pair<String, ByteArray>>()
    internal val notes = mutableListOf<JsonObject>()
    internal val tickets = mutableListOf<Ticket>()
    internal val privacy = mutableListOf<JsonObject>()
    internal val allWithdrawals = mutableListOf<JsonObject>()
    internal val idempotent = mutableMapOf<String, JsonElement>()
    private val codes = mutableMapOf<String, String>()
    private val mail = mutableListOf<Pair<String, String>>()
    private val recoveries = mutableMapOf<String, Pair<Master, String>>()
    private val failures = mutableMapOf<String, ArrayDeque<Pair<Int, Int?>>>()

    init {
        val app = seed.getAsJsonObject("app")
        latestVersionCode = app.int("latest_code")!!
        minimumVersionCode = app.int("minimum_code")!!
        seedDemo()
    }

    /** Prints a message as the email/SMS stand-in and keeps it in [outbox]; a code is also kept in [sentCodes]. */
    internal fun send(to: String, text: String, code: String? = null) {
        println("[notralo-stub] message to $to: $text")
        mail += to to text
        if (code != null) codes[to] = code
    }

    // ---- dispatch ----
    private val routes: Map<String, (Req) -> Any?> = mapOf(
        "GET health" to { _ -> health() },
        "GET readiness/status" to { _ -> readiness() },
        "GET app/status" to ::appStatus,
        "GET meta/config" to { _ -> config() },
        "GET meta/countries" to { _ -> seed["countries"] },
        "GET meta/banks" to { _ -> obj("gateway" to seed.getAsJsonObject("config").str("active_gateway"), "banks" to seed["banks"]) },
        "GET meta/product-categories.php" to { _ -> categories() },
        "GET legal/status" to { _ -> obj("status" to "current", "required_documents" to legalDocs()) },
        "GET pages/list" to { _ -> pageGroups() },
        "GET pages/detail" to ::page,
        "POST auth/master-register" to ::register,
        "POST auth/master" to ::masterLogin,
        "POST auth/transaction" to ::transactionLogin,
        "POST auth/refresh" to ::refresh,
        "GET auth/session" to { r -> sessionJson(auth(r)) },
        "POST auth/logout" to { r -> sessions.remove(auth(r)); obj("logged_out" to true) },
        "POST auth/logout-all" to ::logoutAll,
        "GET master/dashboard" to { r -> masterDashboard(master(r)) },
        "POST master/change-code" to ::changeCode,
        "POST master/forgot" to ::forgot,
        "POST master/reset-code" to ::resetCode,
        "POST help/resend-transaction-code" to ::resendTransactionCode,
        "POST help/lookup-transaction-ids" to ::lookupTransactionIds,
        "POST referrals/stats" to { r -> referralStats(shopOf(r)) },
        "POST seller/create" to ::createShop,
        "POST seller/products" to { r -> sellerProducts(shopOf(r)) },
        "POST seller/add-product" to ::addProduct,
        "POST seller/product-action" to ::productAction,
        "POST seller/product-photo" to ::productPhoto,
        "POST seller/profile" to ::profile,
        "POST seller/profile-photo.php" to ::profilePhoto,
        "POST seller/withdrawal-pin" to ::withdrawalPin,
        "POST seller/orders" to ::sellerOrders,
        "POST seller/wallet-withdraw" to ::walletWithdraw,
        "POST seller/batch-withdraw.php" to ::batchWithdraw,
        "POST wallet/balance.php" to { r -> walletSummary(shopOf(r)) },
        "POST wallet/ledger.php" to ::walletLedger,
        "POST wallet/withdrawals.php" to ::walletWithdrawals,
        "GET stores/list" to ::storeList,
        "GET stores/search.php" to ::homeSearch,
        "GET shop/store" to ::storeDetail,
        "POST shop/checkout" to ::checkout,
        "POST transactions/master-preview.php" to { r -> master(r); preview(r.json) },
        "POST transactions/create.php" to ::createTxn,
        "POST transactions/lookup.php" to ::lookup,
        "POST transactions/action.php" to ::txnAction,
        "POST transactions/milestone-action.php" to ::milestoneAction,
        "POST transactions/withdraw.php" to ::trackWithdraw,
        "POST disputes/action.php" to ::disputeAction,
        "POST disputes/workflow.php" to ::workflow,
        "POST disputes/evidence/upload.php" to ::uploadEvidence,
        "GET disputes/evidence/download.php" to ::downloadEvidence,
        "POST disputes/evidence/delete.php" to ::deleteEvidence,
        "GET payments/status.php" to { _ -> paymentStatus() },
        "POST transactions/fund.php" to ::fund,
        "GET payments/verify.php" to ::verify,
        "GET payments/flutterwave/networks.php" to { r -> auth(r); seed["momo_networks"] },
        "POST payments/flutterwave/start.php" to ::nativeStart,
        "POST payments/flutterwave/authorize.php" to ::nativeAuthorize,
        "POST payments/flutterwave/resume.php" to ::nativeResume,
        "GET notifications/status.php" to { r -> auth(r); notificationStatus() },
        "POST notifications/list.php" to ::notificationList,
        "POST notifications/read.php" to ::notificationRead,
        "GET support/diagnostics.php" to ::diagnostics,
        "GET support/tickets.php" to ::ticketList,
        "POST support/tickets.php" to ::createTicket,
        "GET support/ticket.php" to ::ticketView,
        "POST support/ticket.php" to ::ticketReply,
        "POST privacy/request.php" to ::privacyRequest,
        "GET privacy/requests.php" to ::privacyList,
    )

    private fun handle(request: RecordedRequest): MockResponse = synchronized(this) {
        val url = request.requestUrl!!
        val requestId = request.getHeader("X-Request-ID") ?: UUID.randomUUID().toString()
        val path = url.encodedPath.removePrefix("/api/v1/")
        if (path == url.encodedPath) return envelope(404, requestId, null, "NOT_FOUND", "Not an API path.")
        (failures["${request.method} $path"]?.removeFirstOrNull() ?: failures[path]?.removeFirstOrNull())?.let { (status, retry) ->
            val body = envelope(status, requestId, null, if (status == 429) "RATE_LIMITED" else "SERVER_ERROR",
                if (status == 429) "Too many requests. Please wait and try again." else "The server could not complete the request.",
                retry?.let { obj("retry_after_seconds" to it) })
            return if (retry != null) body.setHeader("Retry-After", retry) else body
        }
        try {
            val req = Req(request.method ?: "GET", path, url, request.headers, request.body.readByteArray())
            val handler = routes["${req.method} $path"]
                ?: if (req.method == "GET" && path.startsWith("media/")) { r -> mediaFile(r.path.removePrefix("media/")) }
                else fail(404, "NOT_FOUND", "No endpoint ${req.method} $path.")
            when (val out = handler(req)) {
                is MockResponse -> out
                else -> envelope(200, requestId, j(out))
            }
        } catch (e: ApiFail) {
            envelope(e.status, requestId, null, e.code, e.message)
        } catch (e: Exception) {
            e.printStackTrace()
            envelope(500, requestId, null, "SERVER_ERROR", "Stub error: ${e.message}")
        }
    }

    private fun envelope(status: Int, rid: String, data: JsonElement?, code: String? = null, error: String? = null, details: JsonObject? = null) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(
            obj("ok" to (error == null), "data" to data, "error" to error, "code" to code, "request_id" to rid, "details" to details).toString(),
        )

    private fun mediaFile(id: String): MockResponse {
        val (type, bytes) = media[id] ?: missing("File")
        return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))
    }

    internal fun storeMedia(part: FilePart): String {
        val id = nextId("F") + "-" + token(8)
        media[id] = part.type to part.bytes
        return "${base}media/$id"
    }

    // ---- sessions and auth ----
    /** The session behind the Bearer token; 401 when missing, unknown or expired (unless optional). */
    internal fun optAuth(r: Req): Session? = auth(r, true)
    private fun auth(r: Req, optional: Boolean): Session? {
        val t = r.headers["Authorization"]?.removePrefix("Bearer")?.trim()
        val s = t?.let { sessions.find { s -> s.access == it } }
        if (s != null && s.accessExp > now()) return s.also { it.lastUsed = now() }
        if (optional) return null
        if (s != null) fail(401, "TOKEN_EXPIRED", "Your session has expired. Please sign in again.")
        fail(401, "UNAUTHORIZED", "Please sign in to continue.")
    }
    internal fun auth(r: Req): Session = auth(r, false)!!
    internal fun master(r: Req): Master = auth(r).master ?: fail(403, "MASTER_SESSION_REQUIRED", "Sign in with your Master Code first.")
    internal fun shopOf(r: Req): Shop = master(r).shop ?: fail(404, "SHOP_NOT_FOUND", "Create a shop first.")

    private fun issue(type: String, role: String, master: Master?, txn: Txn?, device: String?): JsonObject {
        val s = Session(nextId("S"), type, role, master, txn, device?.take(190))
        sessions += s
        return tokens(s)
    }

    private fun tokens(s: Session): JsonObject {
        s.access = token(); s.refresh = token(40)
        s.accessExp = now() + ACCESS_SECONDS * 1000L; s.refreshExp = now() + REFRESH_DAYS * DAY
        return obj(
            "session_id" to s.id, "access_token" to s.access, "refresh_token" to s.refresh,
            "access_expires_at" to stamp(s.accessExp), "refresh_expires_at" to stamp(s.refreshExp),
            "expires_in" to ACCESS_SECONDS, "role" to s.role, "transaction_id" to s.txn?.id,
            "seller_link_id" to (s.master?.shop?.id ?: s.txn?.shop?.takeIf { s.role == "seller" }?.id),
            "master_account_id" to s.master?.id, "session_type" to s.type,
            "master_account" to s.master?.let(::masterJson),
            "display_name" to (s.master?.name ?: s.txn?.let { it.j.str("${s.role}_name") }),
        )
    }

    private fun sessionJson(s: Session) = obj(
        "session_id" to s.id, "session_type" to s.type, "role" to s.role, "transaction_id" to s.txn?.id,
        "seller_link_id" to s.master?.shop?.id, "master_account_id" to s.master?.id, "device_name" to s.device,
        "access_expires_at" to stamp(s.accessExp), "refresh_expires_at" to stamp(s.refreshExp),
        "last_used_at" to stamp(s.lastUsed), "created_at" to stamp(s.created),
    )

    internal fun masterJson(m: Master) =
        obj("id" to m.id, "display_name" to m.name, "email" to m.email, "phone" to m.phone, "has_shop" to (m.shop != null))

    private fun refresh(r: Req): JsonObject {
        val t = r.json.str("refresh_token")
        val s = sessions.find { it.refresh == t && it.refreshExp > now() }
            ?: fail(401, "INVALID_REFRESH_TOKEN", "Your session has ended. Please sign in again.")
        return tokens(s)
    }

    private fun logoutAll(r: Req): JsonObject {
        val p = auth(r).principal
        val ended = sessions.filter { it.principal == p }
        sessions.removeAll(ended)
        return obj("logged_out" to true, "sessions_ended" to ended.size)
    }

    // ---- Master accounts ----
    internal fun phoneDigits(p: String?) = p.orEmpty().filter(Char::isDigit)
    private fun validCode(code: String) = code.length in 6..64

    private fun register(r: Req): JsonObject {
        val b = r.json
        val name = b.need("display_name", "Display name")
        val email = b.need("email", "Email").lowercase()
        val phone = b.need("phone", "Phone")
        val code = b.need("master_code", "Master Code")
        if (!email.matches(Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$"))) bad("Enter a valid email address.")
        if (phoneDigits(phone).length !in 8..15) bad("Enter a valid phone number.")
        if (!validCode(code)) bad("The Master Code must be 6 to 64 characters.")
        if (masters.any { it.email == email || it.code == code })
            fail(409, "MASTER_ALREADY_EXISTS", "A Master account already exists for those details.")
        val m = Master(nextId("MA"), name, email, phone, code).also { masters += it }
        linkParties(m)
        return issue("master", "master", m, null, b.str("device_name"))
    }

    private fun masterLogin(r: Req): JsonObject {
        val code = r.json.str("master_code")
        val m = masters.find { it.code == code } ?: fail(403, "INVALID_MASTER_CODE", "That Master Code is incorrect.")
        return issue("master", "master", m, null, r.json.str("device_name"))
    }

    private fun transactionLogin(r: Req): JsonObject {
        val code = r.json.str("code")?.uppercase()
        for (t in txns.values) {
            val role = when (code) { t.buyerCode -> "buyer"; t.sellerCode -> "seller"; else -> continue }
            return issue("transaction", role, null, t, r.json.str("device_name"))
        }
        fail(403, "INVALID_TRANSACTION_ACCESS", "That transaction access code is incorrect.")
    }

    private fun changeCode(r: Req): JsonObject {
        val m = master(r)
        if (r.json.str("current_master_code") != m.code) fail(403, "INVALID_MASTER_CODE", "The current Master Code is incorrect.")
        val next = r.json.need("new_master_code", "New Master Code")
        if (!validCode(next)) bad("The Master Code must be 6 to 64 characters.")
        if (next == m.code) bad("Choose a Master Code different from the current one.")
        if (masters.any { it.code == next }) fail(409, "MASTER_ALREADY_EXISTS", "That Master Code is already in use.")
        m.code = next
        sessions.removeAll { it.master == m }
        return obj("changed" to true, "sessions_ended" to true)
    }

    private fun forgot(r: Req): JsonObject {
        val email = r.json.need("email", "Email").lowercase()
        val phone = phoneDigits(r.json.need("phone", "Phone"))
        val m = masters.find { it.email == email && phoneDigits(it.phone) == phone }
        val id = "REC-" + token(16)
        if (m != null) {
            val code = digits(6)
            recoveries[id] = m to code
            send(email, "Your Notralo Master Code verification code is $code. It expires in 15 minutes.", code)
        }
        return obj("accepted" to true, "verification_required" to true, "recovery_id" to id,
            "message" to "If those details match a Master account, a verification code has been sent to the email address.")
    }

    private fun resetCode(r: Req): JsonObject {
        val (m, code) = recoveries[r.json.str("recovery_id")] ?: fail(404, "RECOVERY_NOT_FOUND", "Start the recovery again.")
        if (r.json.str("verification_code") != code) fail(403, "INVALID_VERIFICATION_CODE", "That verification code is incorrect.")
        val next = r.json.need("new_master_code", "New Master Code")
        if (!validCode(next)) bad("The Master Code must be 6 to 64 characters.")
        if (masters.any { it != m && it.code == next }) fail(409, "MASTER_ALREADY_EXISTS", "That Master Code is already in use.")
        m.code = next
        recoveries.remove(r.json.str("recovery_id"))
        sessions.removeAll { it.master == m }
        return obj("reset" to true)
    }

    private fun resendTransactionCode(r: Req): JsonObject {
        val b = r.json
        val t = txns[b.str("transaction_id")?.uppercase()]
        val role = b.str("role")?.lowercase()
        val email = b.need("email", "Email").lowercase()
        if (t != null && role in setOf("buyer", "seller") && t.j.str("${role}_contact")?.lowercase() == email) {
            val code = if (role == "buyer") t.buyerCode else t.sellerCode
            send(email, "Your $role access code for transaction ${t.id} is $code.", code)
        }
        return obj("sent" to true, "message" to "If the details match, the access code has been sent to that email address.")
    }

    private fun lookupTransactionIds(r: Req): JsonObject {
        val email = r.json.need("email", "Email").lowercase()
        val ids = txns.values.filter { t -> listOf("buyer", "seller").any { t.j.str("${it}_contact")?.lowercase() == email } }.map { it.id }
        if (ids.isNotEmpty()) send(email, "Your Notralo transaction IDs: ${ids.joinToString(", ")}.")
        return obj("sent" to true, "message" to "If any transactions use that email address, their IDs have been sent to it.")
    }

    // ---- public meta ----
    private fun health() = obj("service" to "notralo-api-stub", "version" to "1.0", "status" to "available",
        "database" to "available", "server_time" to stamp())

    private fun readiness() = obj("status" to "ready", "module" to "android", "checks_passed" to 6, "checks_total" to 6,
        "android_development_ready" to true, "secrets_exposed" to false, "raw_ip_stored" to false, "webhooks_used" to false)

    private fun appStatus(r: Req): JsonObject {
        val code = r.q("version_code")?.toIntOrNull() ?: 0
        val api = r.q("api_version") ?: ""
        val app = seed.getAsJsonObject("app")
        return obj(
            "status" to if (maintenance) "maintenance" else "ok", "module" to "mobile", "service_available" to !maintenance,
            "maintenance" to obj("active" to maintenance, "message" to if (maintenance) app.str("maintenance_message") else null, "until" to null),
            "version" to obj("latest_code" to latestVersionCode, "latest_name" to app.str("latest_name"),
                "minimum_code" to minimumVersionCode, "update_required" to (code < minimumVersionCode),
                "update_available" to (code < latestVersionCode), "store_url" to app.str("store_url")),
            "api" to obj("requested_version" to api, "supported_version" to "1.0", "compatible" to (api.substringBefore('.') == "1")),
            "payment_poll_seconds" to 5, "notification_poll_seconds" to 30, "webhooks_used" to false,
        )
    }

    internal fun config() = seed.getAsJsonObject("config").deepCopy().apply { addProperty("web_url", origin.trimEnd('/')) }

    private fun legalDocs() = seed.list("legal_documents").map {
        obj("slug" to it.str("slug"), "title" to it.str("title"), "version" to it.str("version"), "url" to "${base}pages/detail?slug=${it.str("slug")}")
    }

    /** Checks a legal_acceptance object: accepted, with the current version of every required document. */
    internal fun requireLegal(b: JsonObject) {
        val a = b.getAsJsonObject("legal_acceptance") ?: bad("Accept the legal documents to continue.")
        val docs = a.getAsJsonObject("documents") ?: JsonObject()
        if (!a.flag("accepted") || seed.list("legal_documents").any { docs.str(it.str("slug")!!) != it.str("version") })
            fail(422, "LEGAL_ACCEPTANCE_REQUIRED", "Accept the current legal documents to continue.")
    }

    private fun pageGroups() = obj("groups" to seed.list("page_groups").map { g ->
        obj("id" to g.str("id"), "name" to g.str("name"), "pages" to seed.list("pages").filter { it.str("group") == g.str("id") }
            .map { obj("title" to it.str("title"), "slug" to it.str("slug"), "meta_description" to it.str("meta_description")) })
    })

    private fun page(r: Req): JsonObject {
        val p = seed.list("pages").find { it.str("slug") == r.q("slug") } ?: missing("Page")
        return obj("title" to p.str("title"), "slug" to p.str("slug"), "meta_description" to p.str("meta_description"),
            "group_name" to seed.list("page_groups").find { it.str("id") == p.str("group") }?.str("name"),
            "sections" to p["sections"], "document_version" to p.str("version"))
    }

    internal fun category(id: String?) = seed.list("categories").find { it.str("id") == id }
    internal fun categoryPath(id: String?): String? = category(id)?.let { c ->
        listOfNotNull(categoryPath(c.str("parent_id")), c.str("name")).joinToString(" > ")
    }

    private fun categories() = obj("max_level" to 5, "categories" to seed.list("categories").mapIndexed { i, c ->
        var level = 1; var p = c.str("parent_id"); while (p != null) { level++; p = category(p)?.str("parent_id") }
        obj("id" to c.str("id"), "parent_id" to c.str("parent_id"), "name" to c.str("name"), "level" to level,
            "sort_order" to i, "path" to categoryPath(c.str("id")))
    })

    // ---- notifications ----
    /** Writes a notification for each party role of [t]: their transaction session and their Master account. */
    internal fun notify(t: Txn, roles: Collection<String>, type: String, title: String, message: String) {
        val event = nextId("EV-$type-")
        for (role in roles) {
            val to = listOfNotNull("T:${t.id}:$role", (if (role == "buyer") t.buyerMaster else t.sellerMaster)?.let { "M:${it.id}" })
            to.forEach { note(it, type, title, message, t.id, event) }
        }
    }

    internal fun note(principal: String, type: String, title: String, message: String, txnId: String? = null, event: String = nextId("EV-$type-")) {
        notes += obj("id" to nextId("N"), "event_id" to event, "type" to type, "title" to title, "message" to message,
            "transaction_id" to txnId, "read_at" to null, "created_at" to stamp(), "recipient" to principal)
    }

    private fun notificationStatus() = obj("status" to "available", "delivery_mode" to "polling", "master_sessions_supported" to true,
        "master_dashboard_aggregation" to true, "read_tracking" to true, "pagination" to true, "push_notifications_used" to false,
        "webhooks_used" to false, "recommended_poll_seconds" to 30)

    private fun mine(r: Req): List<JsonObject> { val p = auth(r).principal; return notes.filter { it.str("recipient") == p } }
    private fun unread(list: List<JsonObject>) = list.count { it["read_at"].isJsonNull }
    private fun noteJson(n: JsonObject) = n.deepCopy().apply { remove("recipient") }

    private fun notificationList(r: Req): JsonObject {
        val limit = (r.json.int("limit") ?: 30).coerceIn(1, 100)
        val offset = (r.json.int("offset") ?: 0).coerceAtLeast(0)
        val all = mine(r)
        val rows = all.reversed().filter { !r.json.flag("unread_only") || it["read_at"].isJsonNull }
        val page = rows.drop(offset).take(limit)
        return obj("notifications" to page.map(::noteJson), "total" to rows.size, "unread_count" to unread(all), "limit" to limit,
            "offset" to offset, "next_offset" to (offset + page.size).takeIf { it < rows.size }, "recommended_poll_seconds" to 30)
    }

    private fun notificationRead(r: Req): JsonObject {
        val all = mine(r)
        val ids = r.json.getAsJsonArray("notification_ids")?.map { it.asString }.orEmpty().toSet()
        val everything = r.json.flag("all")
        val hit = all.filter { it["read_at"].isJsonNull && (everything || it.str("id") in ids) }
        hit.forEach { it.addProperty("read_at", stamp()) }
        return obj("updated" to hit.size, "all" to everything, "unread_count" to unread(all))
    }
}
