/*
 * Each test queues canned replies, calls the repository, and then reads the recorded requests back
 * with takeRequest to check their paths, headers and bodies. Replies are used strictly in the
 * order they were queued, so each test's reply list mirrors the exact sequence of calls the
 * repository makes. requestCount shows that no extra call happened. The two APIs are built after
 * the base URL is set, one plain and one given the token store. The repository also holds the
 * store, so tests can seed a session or a pending payment and inspect it afterwards.
 */
package com.prilevio.notralo.data.repository

import androidx.test.core.app.ApplicationProvider
import com.prilevio.notralo.data.api.NetworkModule
import com.prilevio.notralo.data.api.TokenData
import com.prilevio.notralo.security.PendingPaymentState
import com.prilevio.notralo.security.SecureTokenStore
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Runs the repository against MockWebServer through NetworkModule and notralo.api.base.url.
@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own server and an empty
     * reply queue.
     */
    private val server = MockWebServer()
    private lateinit var store: SecureTokenStore
    private lateinit var repository: AuthRepository

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port, bound to the loopback address only.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // This is set before the APIs below are created, so they point at this server. tearDown
        // clears it so later tests do not inherit a stopped server's URL.
        System.setProperty("notralo.api.base.url", server.url("/api/v1/").toString())
        store = SecureTokenStore(ApplicationProvider.getApplicationContext())
        // Only the second API is given the token store.
        repository = AuthRepository(NetworkModule.createApi(), NetworkModule.createApi(store), store)
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty("notralo.api.base.url")
    }

    private fun reply(body: String, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    private fun ok(data: String) = reply("""{"ok":true,"data":$data}""")

    /**
     * Runs a suspend call to completion and returns the message of whatever it threw, or null if
     * it succeeded, so assertions compare the exact user-facing text.
     */
    private fun failure(block: suspend () -> Any?): String? =
        runBlocking { runCatching { block() }.exceptionOrNull()?.message }

    /**
     * Seeds a stored session with access token a1 and refresh token r1 under the given type, so
     * requests start signed in without a login round trip.
     */
    private fun signIn(type: String = "master") = store.saveSession(TokenData("s", "a1", "r1", "", "", 900), type)

    @Test
    fun requireDataAndRequireApiDataMessages() {
        // An ok:false body gives its error text plus the request id, or the bare code when there
        // is no error text. An HTTP 500 with a JSON error is read the same way. A body that is not
        // JSON falls back to a message naming the status.
        reply("""{"ok":false,"error":"Down","request_id":"r9"}""")
        assertEquals("Down (Request ID: r9)", failure { repository.publicConfig() })
        reply("""{"ok":false,"code":"NOT_READY"}""")
        assertEquals("NOT_READY", failure { repository.publicConfig() })
        reply("""{"error":"Broken","request_id":"r8"}""", 500)
        assertEquals("Broken (Request ID: r8)", failure { repository.supportTickets() })
        reply("not json", 502)
        assertEquals(
            "The server returned HTTP 502. Confirm the required API update is installed, then refresh.",
            failure { repository.supportTickets() },
        )
    }

    @Test
    fun accessErrorsFollowStatusAndBodyCode() {
        val wrongMaster = "That Master Code is incorrect. Please check it and try again."
        val wrongCode = "That transaction access code is incorrect. Please check it and try again."
        val tooMany = "Too many attempts. Please wait a few minutes before trying again."
        // For a Master login, 403 means a wrong code, 409 means a duplicate account and 429 means
        // a wait. A body code overrides the status, so INVALID_MASTER_CODE on a 409 still reads as
        // a wrong code.
        reply("{}", 403)
        assertEquals(wrongMaster, failure { repository.loginMaster("1234") })
        reply("{}", 409)
        assertEquals(
            "A Master account already exists for those details, or that Master Code is already in use.",
            failure { repository.loginMaster("1234") },
        )
        reply("{}", 429)
        assertEquals(tooMany, failure { repository.loginMaster("1234") })
        reply("""{"code":"INVALID_MASTER_CODE"}""", 409)
        assertEquals(wrongMaster, failure { repository.loginMaster("1234") })
        // Transaction access maps statuses its own way. INVALID_TRANSACTION_ACCESS wins over a
        // 429, and a 409 with no code reads as a temporary failure.
        reply("{}", 403)
        assertEquals(wrongCode, failure { repository.loginTransaction("C") })
        reply("{}", 429)
        assertEquals(tooMany, failure { repository.loginTransaction("C") })
        reply("""{"code":"INVALID_TRANSACTION_ACCESS"}""", 429)
        assertEquals(wrongCode, failure { repository.loginTransaction("C") })
        reply("{}", 409)
        assertEquals(
            "We could not check your code right now. Please try again shortly.",
            failure { repository.loginTransaction("C") },
        )
    }

    @Test
    fun unauthorizedRequestRefreshesOnceAndRetries() {
        signIn()
        // Trace: the first call sends a1 and gets 401. The refresh sends r1 and receives a2/r2.
        // The retry sends a2 and succeeds. Exactly three requests show the refresh happens only
        // once.
        reply("{}", 401)
        ok("""{"session_id":"s","access_token":"a2","refresh_token":"r2","access_expires_at":"","refresh_expires_at":"","expires_in":900}""")
        ok("""{"session_id":"s","session_type":"master","role":"master"}""")
        assertEquals("master", runBlocking { repository.currentSession() }.sessionType)
        assertEquals("Bearer a1", server.takeRequest().getHeader("Authorization"))
        val refresh = server.takeRequest()
        assertEquals("/api/v1/auth/refresh", refresh.path)
        assertEquals("""{"refresh_token":"r1"}""", refresh.body.readUtf8())
        assertEquals("Bearer a2", server.takeRequest().getHeader("Authorization"))
        assertEquals(3, server.requestCount)
        assertEquals("master", store.sessionType())
    }

    @Test
    fun rejectedRefreshClearsTheStore() {
        signIn()
        // Every reply is 401, including the refresh, so the failure ends with both the session and
        // the refresh token gone from the store.
        reply("{}", 401)
        reply("{}", 401)
        reply("{}", 401)
        failure { repository.currentSession() }
        assertFalse(store.hasSession())
        assertNull(store.refreshToken())
    }

    @Test
    fun restoreFollowsTheSessionType() {
        signIn("transaction")
        // A transaction session loads that transaction and records T1 as active. A master session
        // loads the account with no referrals. An unknown type returns null and ends the session,
        // after which restore returns null without a request: 2 + 2 + 1 = 5 requests in total.
        ok("""{"session_id":"s","session_type":"transaction","role":"buyer","transaction_id":"T1"}""")
        ok("""{"transaction_id":"T1","role":"buyer","title":"Phone","amount":100,"currency":"GHS","status":"funded"}""")
        val transaction = runBlocking { repository.restore() } as ProtectedHome.Transaction
        assertEquals("T1", transaction.data.transactionId)
        assertEquals("T1", store.activeTransactionId())

        ok("""{"session_id":"s","session_type":"master","role":"master"}""")
        ok("""{"master_account":{"id":"M1"}}""")
        val master = runBlocking { repository.restore() } as ProtectedHome.Master
        assertEquals("M1", master.data.masterAccount.id)
        assertNull(master.referrals)

        ok("""{"session_id":"s","session_type":"unknown","role":"x"}""")
        assertNull(runBlocking { repository.restore() })
        assertFalse(store.hasSession())
        assertNull(runBlocking { repository.restore() })
        assertEquals(5, server.requestCount)
    }

    @Test
    fun initializePaymentKeepsTheKeyOnlyForTheSameMethod() {
        // Two calls with the same transaction and method send the same Idempotency-Key, and the
        // first result returns that same key. Switching to mobile_money sends a new key and the
        // method header. The reply still says card, so the call fails and no pending payment
        // remains for T1.
        val card = """{"reference":"ref1","gateway":"paystack","payment_method":"card"}"""
        ok(card)
        val first = runBlocking { repository.initializePayment("T1", "card") }
        ok(card)
        runBlocking { repository.initializePayment("T1", "card") }
        val key = server.takeRequest().getHeader("Idempotency-Key")
        assertEquals(key, server.takeRequest().getHeader("Idempotency-Key"))
        assertEquals(first.idempotencyKey, key)

        ok(card)
        assertEquals(
            "The server did not confirm the selected payment method. Please try again.",
            failure { repository.initializePayment("T1", "mobile_money") },
        )
        val changed = server.takeRequest()
        assertNotEquals(key, changed.getHeader("Idempotency-Key"))
        assertEquals("mobile_money", changed.getHeader("X-Payment-Method"))
        assertNull(store.pendingPayment("T1"))
    }

    @Test
    fun verifyPaymentRetriesLaterOn429AndClearsWhenFunded() {
        // A Retry-After of 3600 comes back as 600 and one of 0 comes back as 1, with the body's
        // error as the message. A 429 keeps the stored key k1.
        store.savePendingPayment(PendingPaymentState("T1", "k1", "", "card", reference = "ref1"))
        server.enqueue(MockResponse().setResponseCode(429).setHeader("Retry-After", "3600").setBody("""{"error":"Slow down"}"""))
        assertEquals(PaymentPollResult.RetryLater(600, "Slow down"), runBlocking { repository.verifyPayment("ref1") })
        server.enqueue(MockResponse().setResponseCode(429).setHeader("Retry-After", "0"))
        assertEquals(1, (runBlocking { repository.verifyPayment("ref1") } as PaymentPollResult.RetryLater).seconds)
        assertEquals("k1", store.pendingPayment("T1")?.idempotencyKey)

        // A funded answer clears the pending payment even though poll_again is true.
        ok("""{"reference":"ref1","gateway":"paystack","transaction_id":"T1","funded":true,"txn_status":"funded","poll_again":true}""")
        val status = runBlocking { repository.verifyPayment("ref1") } as PaymentPollResult.Status
        assertTrue(status.data.funded)
        assertNull(store.pendingPayment("T1"))
    }

    @Test
    fun notificationsClampAndMarkReadSendsAtMost100DistinctIds() {
        // Limit 500 is sent as 100, offset -5 as 0 and limit 0 as 1. unread_only defaults to
        // false.
        ok("{}")
        runBlocking { repository.notifications(limit = 500, offset = -5) }
        assertEquals("""{"limit":100,"offset":0,"unread_only":false}""", server.takeRequest().body.readUtf8())
        ok("{}")
        runBlocking { repository.notifications(limit = 0) }
        assertTrue(server.takeRequest().body.readUtf8().startsWith("""{"limit":1,"""))

        // Duplicates are dropped, first order is kept, and then the list is cut to 100: "a" plus
        // n1 to n99, so n100 is absent.
        ok("""{"unread_count":3}""")
        val ids = listOf("a", "a") + (1..150).map { "n$it" }
        assertEquals(3, runBlocking { repository.markNotificationsRead(ids) }.unreadCount)
        val sent = server.takeRequest().body.readUtf8()
        assertTrue(sent.startsWith("""{"notification_ids":["a","n1","""))
        assertTrue(sent.contains("\"n99\"") && !sent.contains("\"n100\""))
    }

    @Test
    fun allSellerOrdersPagesUntilHasMoreIsFalse() {
        // Pages are requested from 1 until has_more is false, with orders joined in page order.
        // Exactly two requests show it stopped after the last page.
        ok("""{"orders":[{"transaction_id":"O1"}],"total":2,"page":1,"per_page":1,"has_more":true}""")
        ok("""{"orders":[{"transaction_id":"O2"}],"total":2,"page":2,"per_page":1,"has_more":false}""")
        assertEquals(listOf("O1", "O2"), runBlocking { repository.allSellerOrders() }.map { it.transactionId })
        assertEquals("""{"page":1}""", server.takeRequest().body.readUtf8())
        assertEquals("""{"page":2}""", server.takeRequest().body.readUtf8())
        assertEquals(2, server.requestCount)
    }
}
