/*
 * Protected home content is one of two cases: a master dashboard, whose referral stats may be
 * null, or a transaction lookup.
 */
package com.prilevio.notralo.data.repository

import com.prilevio.notralo.data.api.MasterDashboardData
import com.prilevio.notralo.data.api.ReferralStatsData
import com.prilevio.notralo.data.api.TransactionLookupData

sealed interface ProtectedHome {
    data class Master(
        val data: MasterDashboardData,
        val referrals: ReferralStatsData?,
    ) : ProtectedHome
    data class Transaction(val data: TransactionLookupData) : ProtectedHome
}
