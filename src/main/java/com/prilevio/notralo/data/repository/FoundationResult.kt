/*
 * Reports readiness only when a non-empty check list all passed.
 */
package com.prilevio.notralo.data.repository

data class FoundationResult(val checks: List<FoundationCheck>) {
    val ready: Boolean get() = checks.isNotEmpty() && checks.all { it.passed }
}
