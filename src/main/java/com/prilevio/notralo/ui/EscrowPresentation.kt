/*
 * Renders read-only escrow transaction screens in Jetpack Compose: a milestone header with its
 * amount and status pill, a details card for both parties and any referral codes, and an activity
 * timeline that can be expanded. Private helpers turn raw status strings, event types, timestamps
 * and ISO country codes into display text and colors. The composables read fields from
 * LifecycleMilestoneData or TransactionLookupData and pass them through these helpers. The only UI
 * state is the timeline's expanded flag, which is remembered per transaction id.
 */
package com.prilevio.notralo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.prilevio.notralo.data.api.LifecycleMilestoneData
import com.prilevio.notralo.data.api.TransactionLookupData

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Ink is used for titles, amounts, the milestone badge background and the timeline's text.
 */
private val Ink = NavyDeep
private val Muted = Color(0xFF64748B)
private val Gold = Color(0xFFC9A227)

/**
 * Matching is exact and case-sensitive, so "Completed" or any unlisted status falls through to
 * Muted. The pill and timeline code depend on this to always get a color.
 */
private fun tone(status: String): Color = when (status) {
    "completed", "funded", "released" -> Color(0xFF15803D)
    "active", "delivered", "inspection" -> Color(0xFF1D4ED8)
    "rejected", "disputed", "cancelled" -> Color(0xFFB45309)
    else -> Muted
}

/**
 * Replaces underscores with spaces and uppercases only the first character, so "in_review" becomes
 * "In review" while the rest keeps its case.
 */
private fun label(value: String) = value.replace('_', ' ').replaceFirstChar { it.uppercase() }

/**
 * Several raw types share one label, for example withdrawal_processing and
 * withdrawal_disburse_initiated both read "Withdrawal payment started". Unknown types fall back to
 * label, so "funds_locked" shows as "Funds locked".
 */
private fun eventLabel(value: String): String = when (value) {
    "accept_start" -> "Milestone start accepted"
    "request_start" -> "Next milestone requested"
    "post_dispute_continuation_started" -> "Transaction continued"
    "withdrawal_paid" -> "Withdrawal paid"
    "withdrawal_rejected" -> "Withdrawal request rejected"
    "dispute_timers_restarted" -> "Admin resumed the decision timer"
    "milestone_activated" -> "Milestone started"
    "milestone_disputed" -> "Milestone dispute opened"
    "refund_offered" -> "Refund offer sent"
    "withdrawal_processing" -> "Withdrawal payment started"
    "withdrawal_disburse_initiated" -> "Withdrawal payment started"
    "withdrawal_disburse_failed" -> "Withdrawal payment failed"
    "withdrawal_failed" -> "Withdrawal payment failed"
    "reject_refund" -> "Refund offer declined"
    "milestone_dispute_raised" -> "Milestone dispute opened"
    "dispute_response" -> "Dispute message received"
    else -> label(value)
}

/**
 * Only the exact "yyyy-MM-dd HH:mm:ss" shape parses. A value with a 'T' separator or a zone suffix
 * fails, and runCatching then returns the original string unchanged. Formatting with
 * Locale.ENGLISH keeps month abbreviations in English whatever the device locale is.
 */
private fun readableDate(value: String): String = runCatching {
    LocalDateTime.parse(value, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        .format(DateTimeFormatter.ofPattern("dd MMM yyyy · HH:mm", java.util.Locale.ENGLISH))
}.getOrDefault(value)

/**
 * Always returns non-null text, which the party list relies on for its country line.
 */
private fun countryName(iso: String?): String {
    // Null, empty and whitespace-only codes all show "Not recorded".
    if (iso.isNullOrBlank()) return "Not recorded"
    // A locale with an empty language and only a region is used purely to look up the country's
    // English display name.
    val locale = java.util.Locale("", iso)
    // If the display name comes back blank, the raw code is shown instead.
    return locale.getDisplayCountry(java.util.Locale.ENGLISH).ifBlank { iso }
}

/**
 * Emits a Row and then a Surface with no container of its own, so the caller's layout decides how
 * the two stack. The status accent from tone colors the pill text and, at 10% alpha, its
 * background.
 */
@Composable
fun EscrowMilestoneHeading(milestone: LifecycleMilestoneData, currency: String) {
    val accent = tone(milestone.status)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Surface(shape = RoundedCornerShape(14.dp), color = Ink) {
            Box(modifier = Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                Text(
                    milestone.position.toString().padStart(2, '0'),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // weight(1f) gives this column all the width left after the 44dp badge and the spacing, so
        // long titles wrap instead of pushing the row wider.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text("MILESTONE ${milestone.position}", color = Muted, style = MaterialTheme.typography.labelSmall)
            Text(
                milestone.title,
                color = Ink,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            // The delivery line appears only when deliveryDays is non-null.
            milestone.deliveryDays?.let {
                Text(
                    "Agreed delivery: $it day(s)",
                    color = Muted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = Color(0xFFF3F6FA),
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Milestone amount", color = Muted, style = MaterialTheme.typography.labelSmall)
                Text(
                    "$currency ${"%.2f".format(java.util.Locale.US, milestone.amount / 100.0)}",
                    color = Ink,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            // A 50 percent corner radius turns the surface into a pill regardless of the text's
            // length.
            Surface(shape = RoundedCornerShape(50), color = accent.copy(alpha = .10f)) {
                Text(
                    label(milestone.status),
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    color = accent,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

/**
 * Builds one white card covering the payment type, the optional description, delivery terms, buyer
 * and seller contact blocks, and referral information.
 */
@Composable
fun EscrowCreationDetails(data: TransactionLookupData) {
    Surface(shape = RoundedCornerShape(20.dp), color = Color.White) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "Transaction details",
                color = Ink,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                if (data.isMilestone) "Milestone payment · ${data.milestones.size} stages" else "Single payment",
                color = Muted,
            )

            // The description box is skipped when the description is null or blank.
            data.description?.takeIf { it.isNotBlank() }?.let { description ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xFFF3F6FA),
                ) {
                    Column(
                        modifier = Modifier.padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(
                            "AGREED DESCRIPTION",
                            color = Muted,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        Text(description, color = Ink, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }

            // Top-level delivery days are shown only for single payments. Milestone transactions
            // carry deliveryDays per milestone instead.
            if (!data.isMilestone) {
                data.deliveryDays?.let { Text("Agreed delivery: $it day(s)", color = Ink) }
            }

            // Each party is a positional list of role, name, contact, phone and country name,
            // which the loop reads by index. Reordering these entries would shift every field into
            // the wrong line. A divider is drawn before each party.
            listOf(
                listOf("Buyer", data.buyerName, data.buyerContact, data.buyerPhone, countryName(data.buyerCountryIso)),
                listOf(
                    "Seller",
                    data.sellerName,
                    data.sellerContact,
                    data.sellerPhone,
                    countryName(data.sellerCountryIso),
                ),
            ).forEach { party ->
                HorizontalDivider(color = Color(0xFFE5EBF2))
                Text(
                    party[0].orEmpty().uppercase(java.util.Locale.ENGLISH),
                    color = Muted,
                    style = MaterialTheme.typography.labelSmall,
                )
                Text(
                    party[1]?.takeIf { it.isNotBlank() } ?: "Name not recorded",
                    color = Ink,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    party[2]?.takeIf { it.isNotBlank() } ?: "Contact not recorded",
                    color = Muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    party[3]?.takeIf { it.isNotBlank() } ?: "Phone not recorded",
                    color = Muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    "Phone country: ${party[4]}",
                    color = Muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // The referral section appears only if at least one of the two codes is non-blank.
            // Inside it, the attributed line always shows, with fallback text, while the
            // entered-code line shows only when present.
            if (!data.submittedReferralCode.isNullOrBlank() || !data.attributedReferralCode.isNullOrBlank()) {
                HorizontalDivider(color = Color(0xFFE5EBF2))
                data.submittedReferralCode?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        "Referral code entered: $it",
                        color = Muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(
                    data.attributedReferralCode
                        ?.takeIf { it.isNotBlank() }
                        ?.let { "Referral attributed: $it" }
                        ?: "No referral attribution recorded",
                    color = Muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Lists transaction events in the order received, as a rail of dots and connectors. The list is
 * capped at five until the user expands it.
 */
@Composable
fun EscrowActivityTimeline(data: TransactionLookupData) {
    // Keying remember on transactionId resets the list to collapsed whenever a different
    // transaction is shown.
    var expanded by remember(data.transactionId) { mutableStateOf(false) }
    // Collapsed, only the first five entries of data.events are shown. No sorting happens here, so
    // the "latest first" promise depends on the order the data arrives in.
    val events = if (expanded) data.events else data.events.take(5)
    Surface(shape = RoundedCornerShape(20.dp), color = Color.White) {
        Column(modifier = Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.Top) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "Transaction activity",
                        color = Ink,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        "Latest updates first · Server time",
                        color = Muted,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Surface(shape = CircleShape, color = Color(0xFFFFF8E6)) {
                    // The badge counts all events, not just the visible ones, so it can read 12
                    // while five rows show.
                    Text(
                        data.events.size.toString(),
                        modifier = Modifier.padding(10.dp),
                        color = Ink,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Spacer(Modifier.height(20.dp))
            // The empty message shows only when there are no events at all, since take(5) of a
            // non-empty list is never empty.
            if (events.isEmpty()) Text("Your transaction updates will appear here.", color = Muted)
            events.forEachIndexed { index, event ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(
                        modifier = Modifier
                            .width(24.dp)
                            .fillMaxHeight(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(12.dp)
                                .background(
                                    if (index == 0) Gold else Color(0xFFB9C8D8),
                                    CircleShape,
                                ),
                        )
                        // The connector is drawn below every dot except the last visible one.
                        // weight(1f) stretches it over the rail's remaining height.
                        if (index < events.lastIndex) {
                            Box(
                                modifier = Modifier
                                    .width(2.dp)
                                    .weight(1f)
                                    .background(Color(0xFFE5EBF2)),
                            )
                        }
                    }
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(bottom = 22.dp),
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                    ) {
                        Text(
                            eventLabel(event.eventType),
                            color = Ink,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            listOfNotNull(event.actorRole?.let(::label), event.createdAt?.let(::readableDate))
                                .joinToString(" · "),
                            color = Muted,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            // The toggle appears only when there are more than five events. It flips between the
            // full list and the first five.
            if (data.events.size > 5) {
                TextButton(onClick = { expanded = !expanded }, modifier = Modifier.fillMaxWidth()) {
                    Text(
                        if (expanded) "Show less" else "View all ${data.events.size} updates",
                        color = Ink,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}
