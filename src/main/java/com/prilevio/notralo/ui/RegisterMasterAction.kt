/*
 * Registers a master account from the form fields and stores the returned protected home. The
 * phone is combined with the chosen country before it is sent. Afterwards both master code fields
 * are cleared, while the name, email and phone keep their values.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.api.CountryData
import com.prilevio.notralo.data.repository.AuthRepository
import com.prilevio.notralo.data.repository.ProtectedHome

suspend fun registerMasterAction(
    repository: AuthRepository,
    country: CountryData,
    displayName: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    newMasterCode: MutableState<String>,
    confirmMasterCode: MutableState<String>,
    home: MutableState<ProtectedHome?>
) {
    home.value =
        repository.registerMaster(
            displayName = displayName.value,
            email = email.value,
            phone = internationalPhone(
                country,
                phone.value
            ),
            masterCode = newMasterCode.value
        )
    newMasterCode.value = ""
    // The confirmation field is never sent to the repository; it is only cleared here.
    confirmMasterCode.value = ""
}
