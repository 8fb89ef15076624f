package com.prilevio.notralo.data.repository

import com.prilevio.notralo.data.api.CountryData
import com.prilevio.notralo.data.api.LegalDocumentData
import com.prilevio.notralo.data.api.MasterLoginRequest
import com.prilevio.notralo.data.api.MasterRegisterRequest
import com.prilevio.notralo.data.api.NotraloApi
import com.prilevio.notralo.data.api.SellerCreateData
import com.prilevio.notralo.data.api.SellerCreateRequest
import com.prilevio.notralo.data.api.TransactionLoginRequest
import com.prilevio.notralo.security.SecureTokenStore
import retrofit2.HttpException

class AuthRepository(
    private val publicApi: NotraloApi,
    private val protectedApi: NotraloApi,
    private val store: SecureTokenStore,
) {
    /**
     * Returns only the required documents from the legal status response.
     */
    suspend fun legalDocuments(): List<LegalDocumentData> =
        requireData(publicApi.legalStatus()).requiredDocuments

    suspend fun countries(): List<CountryData> =
        requireData(publicApi.countries())

    suspend fun registerMaster(
        displayName: String,
        email: String,
        phone: String,
        masterCode: String,
    ): ProtectedHome.Master {
        val tokens = try {
            requireData(
                publicApi.masterRegister(
                    MasterRegisterRequest(
                        displayName.trim(),
                        email.trim().lowercase(),
                        phone.trim(),
                        masterCode.trim(),
                        deviceName(),
                    ),
                ),
            )
        } catch (error: HttpException) {
            throw masterAccessError(error)
        }
        // Saved before masterHome() runs, so anything it loads comes after the new session is
        // stored.
        store.saveSession(tokens, "master")
        return masterHome()
    }

    suspend fun loginMaster(code: String): ProtectedHome.Master {
        val tokens = try {
            requireData(
                publicApi.masterLogin(MasterLoginRequest(code.trim(), deviceName())),
            )
        } catch (error: HttpException) {
            throw masterAccessError(error)
        }
        store.saveSession(tokens, "master")
        return masterHome()
    }

    // Seller codes are accepted by the master login endpoint.
    suspend fun loginSeller(code: String): ProtectedHome.Master =
        loginMaster(code)

    suspend fun createSeller(request: SellerCreateRequest): SellerCreateData =
        requireData(protectedApi.createSeller(request))

    suspend fun loginTransaction(code: String): ProtectedHome {
        val request = TransactionLoginRequest(code.trim(), deviceName())
        val tokens = try {
            requireData(publicApi.transactionLogin(request))
        } catch (error: HttpException) {
            // Passes seller = false, as this is a transaction code rather than a seller code.
            throw accessCodeError(error, seller = false)
        }
        // The session is saved before the protected lookup on the next line, so that call runs
        // after the new tokens are stored; swapping the two lines changes that order.
        store.saveSession(tokens, "transaction")
        return ProtectedHome.Transaction(requireData(protectedApi.transactionLookup()))
    }

}
