/*
 * Normalizes and checks seller identity numbers by type; validation normalizes first, so raw input
 * is accepted.
 */
package com.prilevio.notralo.data.api

fun normalizeSellerIdentity(type: SellerIdentityType, input: String): String {
    val trimmed = input.trim().uppercase()
    return when (type) {
        SellerIdentityType.GHANA_CARD -> trimmed
        // Example: " ab-12 345 " becomes "AB12345".
        SellerIdentityType.PASSPORT -> trimmed.replace(Regex("[\\s-]+"), "")
    }
}

fun isValidSellerIdentity(type: SellerIdentityType, input: String): Boolean {
    val normalized = normalizeSellerIdentity(type, input)
    return when (type) {
        // Hyphens are kept, so "gha-123456789-0" passes.
        SellerIdentityType.GHANA_CARD -> normalized.matches(Regex("^GHA-[0-9]{9}-[0-9]$"))
        SellerIdentityType.PASSPORT -> normalized.matches(Regex("^[A-Z0-9]{5,20}$"))
    }
}
