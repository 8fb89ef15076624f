/*
 * Pins the seller identity rules: a value is normalized first and then validated, so validity is
 * judged on the normalized text rather than on what was typed.
 */
package com.prilevio.notralo.data.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SellerIdentityRulesTest {
    @Test
    fun ghanaCardIsTrimmedAndUppercasedThenChecked() {
        assertEquals("GHA-123456789-0", normalizeSellerIdentity(SellerIdentityType.GHANA_CARD, " gha-123456789-0 "))
        assertTrue(isValidSellerIdentity(SellerIdentityType.GHANA_CARD, " gha-123456789-0 "))
        // A middle group of eight digits instead of nine is rejected after normalization.
        assertFalse(isValidSellerIdentity(SellerIdentityType.GHANA_CARD, "GHA-12345678-0"))
    }

    @Test
    fun passportDropsSpacesAndHyphensThenChecked() {
        assertEquals("AB12345", normalizeSellerIdentity(SellerIdentityType.PASSPORT, "ab 12-345"))
        assertTrue(isValidSellerIdentity(SellerIdentityType.PASSPORT, "ab 12-345"))
        // A '#' is not among the dropped characters, so this value is rejected.
        assertFalse(isValidSellerIdentity(SellerIdentityType.PASSPORT, "AB#12345"))
    }
}
