package com.prilevio.notralo.data.api

import java.util.UUID

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds Accept: application/json and a fresh random X-Request-ID to every request.
 */
class RequestIdInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any Accept or X-Request-ID already set by the caller. Every pass
        // through this interceptor gets a new UUID.
        val request = chain.request().newBuilder()
            .header("Accept", "application/json")
            .header("X-Request-ID", UUID.randomUUID().toString())
            .build()
        return chain.proceed(request)
    }
}
