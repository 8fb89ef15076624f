/*
 * Result of a lifecycle action; message and status are optional and default to null.
 */
package com.prilevio.notralo.data.api

data class LifecycleActionData(
    val message: String? = null,
    val status: String? = null
)
