package com.prilevio.notralo.data.repository

import com.prilevio.notralo.data.api.ApiEnvelope
import com.prilevio.notralo.data.api.ConfigData
import com.prilevio.notralo.data.api.NotificationListRequest
import com.prilevio.notralo.data.api.NotificationPageData
import com.prilevio.notralo.data.api.NotificationReadData
import com.prilevio.notralo.data.api.NotificationReadRequest
import com.prilevio.notralo.data.api.NotificationStatusData
import com.prilevio.notralo.data.api.NotraloApi
import com.prilevio.notralo.data.api.PrivacyRequestCreate
import com.prilevio.notralo.data.api.PrivacyRequestCreated
import com.prilevio.notralo.data.api.PrivacyRequestsData
import com.prilevio.notralo.data.api.SessionData
import com.prilevio.notralo.data.api.SupportDiagnosticsData
import com.prilevio.notralo.data.api.SupportTicketCreated
import com.prilevio.notralo.data.api.SupportTicketListData
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

// Suspending calls for the public config and for reading and changing notifications, privacy requests,
// the current session, support diagnostics and support tickets.
// Results are unwrapped with requireData (envelopes) and requireApiData (raw Retrofit responses).
class AuthRepository(
    private val publicApi: NotraloApi,
    private val protectedApi: NotraloApi,
) {
    /**
     * Only this call uses publicApi; every other call goes through protectedApi.
     */
    suspend fun publicConfig(): ConfigData = requireData(publicApi.config())

    suspend fun notificationStatus(): NotificationStatusData = requireData(protectedApi.notificationStatus())

    /**
     * Limit is clamped to 1..100 and a negative offset becomes 0, so limit 0 asks for 1 item and
     * limit 500 asks for 100.
     */
    suspend fun notifications(limit: Int = 30, offset: Int = 0, unreadOnly: Boolean = false): NotificationPageData = requireData(
        protectedApi.notifications(NotificationListRequest(limit = limit.coerceIn(1, 100), offset = offset.coerceAtLeast(0), unreadOnly = unreadOnly)),
    )

    /**
     * Duplicate ids are removed first, then only the first 100 are sent, so any ids after the
     * hundredth unique one stay unread with no error; callers with more must call again.
     */
    suspend fun markNotificationsRead(ids: List<String>): NotificationReadData = requireData(
        protectedApi.readNotifications(NotificationReadRequest(ids = ids.distinct().take(100))),
    )

    suspend fun markAllNotificationsRead(): NotificationReadData = requireData(
        protectedApi.readNotifications(NotificationReadRequest(all = true)),
    )

    suspend fun privacyRequests(): PrivacyRequestsData = requireData(protectedApi.privacyRequests())

    /**
     * Details that are null, empty or only whitespace are sent as null, never as an empty string;
     * other details lose surrounding whitespace.
     */
    suspend fun submitPrivacyRequest(type: String, details: String?): PrivacyRequestCreated = requireData(
        protectedApi.privacyRequest(
            PrivacyRequestCreate(
                requestType = type,
                details = details?.trim()?.takeIf { it.isNotEmpty() },
            ),
        ),
    )

    suspend fun currentSession(): SessionData = requireData(protectedApi.session())

    suspend fun supportDiagnostics(): SupportDiagnosticsData = requireData(protectedApi.supportDiagnostics())

    /**
     * Ticket calls return raw Retrofit responses, so they go through requireApiData rather than
     * requireData.
     */
    suspend fun supportTickets(): SupportTicketListData = requireApiData(protectedApi.supportTickets())

    /**
     * Subject and message are trimmed before being turned into request parts, while images are
     * passed through unchanged; an empty list sends no screenshot parts.
     */
    suspend fun createSupportTicket(
        subject: String,
        message: String,
        images: List<MultipartBody.Part> = emptyList(),
    ): SupportTicketCreated = requireApiData(
        protectedApi.createSupportTicket(
            subject = subject.trim().toRequestBody(),
            message = message.trim().toRequestBody(),
            screenshots = images,
        ),
    )

}
