package com.prilevio.notralo.data.api

import com.prilevio.notralo.BuildConfig
import com.prilevio.notralo.security.SecureTokenStore
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds a new Retrofit client on each createApi call. baseUrl() is read while the client is
 * built, so changing the property later has no effect on clients that already exist.
 */
object NetworkModule {
    /**
     * The system property notralo.api.base.url, when set, points the app at another server (tests
     * and the start command use it); it is read on each call.
     */
    fun baseUrl(): String = System.getProperty("notralo.api.base.url") ?: BuildConfig.API_BASE_URL

    /** A client that sends no token. */
    fun createApi(): NotraloApi = createApi(OkHttpClient.Builder())

    /** A client that sends the stored access token and refreshes it on a 401. */
    fun createApi(store: SecureTokenStore): NotraloApi =
        createApi(OkHttpClient.Builder().addInterceptor(SessionInterceptor(store)))

    // RequestIdInterceptor comes last, so the refresh call and the retry get their own request id.
    private fun createApi(client: OkHttpClient.Builder): NotraloApi = Retrofit.Builder()
        .baseUrl(baseUrl())
        .client(client.addInterceptor(RequestIdInterceptor()).build())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(NotraloApi::class.java)
}
