/*
 * Builds the process-wide objects once at startup: it clears two cache folders, creates the token
 * store, then gives one public API to both repositories and a token-backed API to AuthRepository
 * only.
 */
package com.prilevio.notralo

import android.app.Application
import com.prilevio.notralo.data.api.NetworkModule
import com.prilevio.notralo.data.repository.AuthRepository
import com.prilevio.notralo.data.repository.FoundationRepository
import com.prilevio.notralo.security.SecureTokenStore

class NotraloApplication : Application() {
    lateinit var repository: FoundationRepository
        private set

    lateinit var authRepository: AuthRepository
        private set

    lateinit var tokenStore: SecureTokenStore
        private set

    override fun onCreate() {
        super.onCreate()
        // deleteRecursively returns false instead of throwing when something can't be removed.
        cacheDir.resolve("phase7-evidence").deleteRecursively()
        cacheDir.resolve("phase7-camera").deleteRecursively()
        // This must exist before the second createApi call, which takes it as an argument.
        tokenStore = SecureTokenStore(this)
        val publicApi = NetworkModule.createApi()
        repository = FoundationRepository(publicApi)
        authRepository = AuthRepository(
            publicApi,
            NetworkModule.createApi(tokenStore),
            tokenStore,
        )
    }
}
