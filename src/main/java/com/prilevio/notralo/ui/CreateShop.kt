/*
 * Creates a seller through the repository, then reloads the master home, hides the create-shop
 * view and posts a confirmation message, in that order.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.api.SellerCreateRequest
import com.prilevio.notralo.data.repository.AuthRepository
import com.prilevio.notralo.data.repository.ProtectedHome

internal suspend fun createShop(
    repository: AuthRepository,
    request: SellerCreateRequest,
    home: MutableState<ProtectedHome?>,
    showCreateShop: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    // If this throws, none of the setters below run, so every state keeps its value.
    repository.createSeller(request)
    setHome(home, repository.refreshMaster())
    setShowCreateShop(showCreateShop, false)
    setMessage(message, "Shop created. It is now part of your Master Dashboard.")
}
