/*
 * Represents a load as in progress, done with a value, or failed with a message; covariant T lets
 * Loading and Failed serve any PublicLoad.
 */
package com.prilevio.notralo.ui

internal sealed interface PublicLoad<out T> {
    data object Loading : PublicLoad<Nothing>

    data class Ready<T>(val value: T) : PublicLoad<T>

    data class Failed(val message: String) : PublicLoad<Nothing>
}
