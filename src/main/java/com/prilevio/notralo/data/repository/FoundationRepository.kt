/*
 * Checks the app's backend by firing four API calls at once, unwrapping each response envelope and
 * turning the results into a fixed list of pass/fail checks for display. Every call is started
 * before any result is awaited, so the total wait is roughly that of the slowest call. Any
 * exception on the way is turned into a one-item result instead of propagating.
 */
package com.prilevio.notralo.data.repository

import com.prilevio.notralo.data.api.ApiEnvelope
import com.prilevio.notralo.data.api.NotraloApi
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import retrofit2.HttpException

class FoundationRepository(private val api: NotraloApi) {
    /**
     * Inside coroutineScope a failure in one async call cancels its siblings and is rethrown from
     * the scope, so it lands in the catch blocks below.
     */
    suspend fun verify(): FoundationResult = try {
        coroutineScope {
            val health = async { api.health() }
            val readiness = async { api.readiness() }
            val app = async { api.appStatus(versionCode = 1, apiVersion = "1.0") }
            val config = async { api.config() }

            // A missing or not-ok envelope throws IllegalStateException from requiredData, which
            // is handled by the generic Exception catch.
            val healthValue = health.await().requiredData("Health")
            val readinessValue = readiness.await().requiredData("Readiness")
            val appValue = app.await().requiredData("Mobile compatibility")
            val configValue = config.await().requiredData("Platform configuration")

            // Nine checks are built in this order. Android readiness needs both the ready flag and
            // every check passing, so 7 of 8 shows as failed. The installed version shown is the
            // same 1 that is sent as versionCode.
            FoundationResult(
                checks = listOf(
                    FoundationCheck("API service", "${healthValue.service} v${healthValue.version}", healthValue.status == "available"),
                    FoundationCheck("Database", healthValue.database, healthValue.database == "available"),
                    FoundationCheck(
                        "Android readiness",
                        "${readinessValue.checksPassed} of ${readinessValue.checksTotal} checks",
                        readinessValue.androidDevelopmentReady && readinessValue.checksPassed == readinessValue.checksTotal,
                    ),
                    FoundationCheck("Service availability", if (appValue.serviceAvailable) "Available" else "Unavailable", appValue.serviceAvailable),
                    FoundationCheck("Maintenance", appValue.maintenance.message ?: "Not active", appValue.maintenance.active.not()),
                    FoundationCheck(
                        "App version",
                        "Installed 1; latest ${appValue.version.latestCode}",
                        appValue.version.updateRequired.not(),
                    ),
                    FoundationCheck(
                        "API compatibility",
                        "Requested ${appValue.api.requestedVersion}; supported ${appValue.api.supportedVersion}",
                        appValue.api.compatible,
                    ),
                    FoundationCheck(
                        "Platform configuration",
                        "${configValue.currency} • ${configValue.defaultCountry} • ${configValue.activeGateway}",
                        configValue.appName.isNotBlank() && configValue.currency.isNotBlank(),
                    ),
                    FoundationCheck(
                        "No webhook dependency",
                        "Server polling enabled",
                        appValue.webhooksUsed.not() && readinessValue.webhooksUsed.not(),
                    ),
                ),
            )
        }
    } catch (_: IOException) {
        // Any failure but a cancellation returns a single failed check in place of the whole
        // list. IOException is caught first so connection errors get a retry hint.
        FoundationResult(listOf(FoundationCheck("Network connection", "Check internet and tap Retry", passed = false)))
    } catch (error: HttpException) {
        // Retrofit throws HttpException for non-2xx replies, so a 503 reads "HTTP 503; request
        // failed".
        FoundationResult(listOf(FoundationCheck("API response", "HTTP ${error.code()}; request failed", passed = false)))
    } catch (error: CancellationException) {
        // A cancelled caller stays cancelled; it is no failed check.
        throw error
    } catch (error: Exception) {
        // Carries the requiredData message, for example "Health failed: ..." followed by the
        // envelope's error.
        FoundationResult(listOf(FoundationCheck("Compatibility check", error.message ?: "Unexpected response", passed = false)))
    }

    private fun <T> ApiEnvelope<T>.requiredData(label: String): T {
        // The detail prefers the envelope's error, then its code, and only then "missing data".
        // After this check, data is known to be non-null.
        if (!ok || data == null) error("$label failed: ${error ?: code ?: "missing data"}")
        return data
    }
}
