/*
 * Adds the stored access token as a Bearer header and, on a 401, refreshes the token once and
 * replays the request. The retry header marks replayed and refresh calls so that a second 401 is
 * passed back, and a lock keeps concurrent 401s to a single refresh.
 */
package com.prilevio.notralo.data.api

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.prilevio.notralo.security.SecureTokenStore
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class SessionInterceptor(
    private val store: SecureTokenStore,
) : Interceptor {
    private val lock = Any()
    private val gson = Gson()

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val access = store.accessToken()

        val firstRequest = if (access.isNullOrBlank()) {
            original
        } else {
            original.newBuilder()
                .header("Authorization", "Bearer $access")
                .build()
        }

        val response = chain.proceed(firstRequest)
        // Login and refresh paths and requests already marked as retries return their 401 as is,
        // which prevents a refresh loop.
        if (response.code != 401 || original.header(RETRY_HEADER) != null || isAuthEndpoint(original)) {
            return response
        }
        response.close()

        // Only one caller refreshes; others reuse a token another thread already renewed.
        val newToken = synchronized(lock) {
            val current = store.accessToken()
            // If the stored token differs from the one sent, another thread already refreshed: for
            // example, both threads sent A and the first got B, so the second sees B and skips
            // refreshing.
            if (current.isNullOrBlank() || current == access) refresh(chain) else current
        } ?: return chain.proceed(original.newBuilder().header(RETRY_HEADER, "1").build())

        // When refresh gives null, the elvis above instead replays the request without the stored
        // token but marked as a retry, so its 401 reaches the caller.
        return chain.proceed(
            original.newBuilder()
                .header("Authorization", "Bearer $newToken")
                .header(RETRY_HEADER, "1")
                .build()
        )
    }

    private fun refresh(chain: Interceptor.Chain): String? {
        val refresh = store.refreshToken() ?: return null
        val body = gson.toJson(RefreshRequest(refresh)).toRequestBody("application/json".toMediaType())
        val refreshRequest = Request.Builder()
            .url(NetworkModule.baseUrl() + "auth/refresh")
            .post(body)
            .header(RETRY_HEADER, "1")
            .build()
        // Network or parse errors yield null but leave the store alone; only a failed reply or
        // missing data clears it.
        return runCatching {
            chain.proceed(refreshRequest).use { response ->
                if (!response.isSuccessful) {
                    store.clear()
                    return null
                }
                val type = object : TypeToken<ApiEnvelope<TokenData>>() {}.type
                val envelope = gson.fromJson<ApiEnvelope<TokenData>>(response.body?.charStream(), type)
                val data = envelope.data ?: run {
                    store.clear()
                    return null
                }
                store.saveSession(data)
                data.accessToken
            }
        }.getOrNull()
    }

    /**
     * This is a substring match on the encoded path, so a path such as /v1/auth/seller/x also
     * counts.
     */
    private fun isAuthEndpoint(request: Request): Boolean {
        val path = request.url.encodedPath
        return listOf(
            "/auth/refresh",
            "/auth/transaction",
            "/auth/master",
            "/auth/master-register",
            "/auth/seller",
            "/master/forgot",
            "/master/reset-code",
        ).any(path::contains)
    }

    private companion object {
        const val RETRY_HEADER = "X-Notralo-Retry"
    }
}
