/*
 * Draws the app's top-level Compose UI: a bottom-navigation shell whose saved state chooses
 * between the public tabs, a full-screen connection check and a full-screen transaction creation
 * flow. NotraloAppShell keeps five rememberSaveable values that the back handler, the exit dialog,
 * the tab bar and the Home callbacks all read and write. The two full-screen modes are tested
 * first and return early, so the tab Scaffold is not composed while either is on. The private
 * cards and screens below share the color palette declared at the top of the file.
 */
package com.prilevio.notralo.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prilevio.notralo.NotraloApplication
import com.prilevio.notralo.R
import com.prilevio.notralo.data.api.NetworkModule
import com.prilevio.notralo.ui.theme.NotraloBackground

/**
 * Only NavyDeep lacks the private modifier, so it is the one palette color other files in the
 * module can reference.
 */
val NavyDeep = Color(0xFF082B55)
private val NavyMid = Color(0xFF0D3F6E)
private val Gold = Color(0xFFC9A227)
/**
 * Aliases the theme background, so the page background follows the theme while the cards stay
 * white.
 */
private val Surface0 = NotraloBackground
private val Surface1 = Color.White
private val Divider = Color(0xFFE8ECF2)
private val TextPrimary = Color(0xFF0D1B2A)
private val TextSecondary = Color(0xFF5A6675)
private val TextMuted = Color(0xFF8C97A5)
private val GreenAccent = Color(0xFF178A4A)
private val GreenSoft = Color(0xFFE7F5ED)

/**
 * Decides each frame which single screen to show. Connection check wins over transaction creation,
 * which wins over the tabbed Scaffold, because each branch returns before the next one is reached.
 */
@Composable
fun NotraloAppShell() {
    // rememberSaveable keeps the selected tab across configuration changes, so rotation does not
    // send the user back to Home.
    var destination by rememberSaveable { mutableStateOf(PublicDestination.Home) }
    var showChecks by rememberSaveable { mutableStateOf(false) }
    var showCreateTransaction by rememberSaveable { mutableStateOf(false) }
    // Set by the Home callbacks just before switching to the Access tab, then handed to
    // AccessScreen; it starts as CHOOSE until one of those callbacks changes it.
    var accessLaunchTarget by rememberSaveable { mutableStateOf(AccessLaunchTarget.CHOOSE) }
    var showExitConfirmation by rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current

    // The handler is disabled on the Help tab and while transaction creation is showing, so back
    // presses there are not intercepted by this handler.
    BackHandler(enabled = destination != PublicDestination.Help && !showCreateTransaction) {
        // Each press undoes one level, in order: close the connection check, return to Home, then
        // ask to exit. For example, from Stores with the check open, the first press closes the
        // check, the second goes to Home and the third opens the dialog.
        when {
            showChecks -> showChecks = false
            destination != PublicDestination.Home -> destination = PublicDestination.Home
            else -> showExitConfirmation = true
        }
    }

    // Both buttons close the dialog. Only "Exit" finishes the Activity; if the context is not an
    // Activity, the safe cast yields null and the press just closes the dialog.
    if (showExitConfirmation) {
        AlertDialog(
            onDismissRequest = { showExitConfirmation = false },
            title = { Text("Exit Notralo?") },
            text = { Text("Your information has not been lost. You can continue using your phone after closing Notralo.") },
            confirmButton = { TextButton(onClick = { showExitConfirmation = false }) { Text("Continue") } },
            dismissButton = { TextButton(onClick = { showExitConfirmation = false; (context as? Activity)?.finish() }) { Text("Exit") } },
        )
    }

    // The selected tab is left untouched here, so closing the check returns to whichever tab was
    // open before.
    if (showChecks) {
        Scaffold(
            topBar = {
                Surface(color = NavyDeep, shadowElevation = 0.dp) {
                    Row(
                        modifier = Modifier.fillMaxWidth().statusBarsPadding().height(56.dp).padding(horizontal = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Does the same as the first back-press step, clearing the flag so the
                        // next composition falls through to the other branches.
                        TextButton(onClick = { showChecks = false }) { Text("←", color = Color.White, fontWeight = FontWeight.Bold) }
                        Text("Connection Check", color = Color.White, fontWeight = FontWeight.Bold)
                    }
                }
            },
            containerColor = Surface0,
        ) { padding ->
            val app = LocalContext.current.applicationContext as NotraloApplication
            // The padding from the Scaffold keeps the check content below the custom top bar.
            ConnectionCheckScreen(app.authRepository, Modifier.padding(padding))
        }
        return
    }

    // Reached only from the Home tab's start-escrow callback after a master session check passes.
    if (showCreateTransaction) {
        val app = context.applicationContext as? NotraloApplication
        if (app != null) {
            // onBack clears the flag, so the next composition falls through to the tab Scaffold
            // with the previous destination still selected.
            TransactionCreationScreen(
                authRepository = app.authRepository,
                modifier = Modifier.fillMaxSize(),
                onBack = { showCreateTransaction = false },
            )
        } else {
            // Shown instead of the flow when the application object is not a NotraloApplication,
            // because there is then no authRepository to pass in.
            FullStatusScreen(
                title = "Unable to start escrow",
                message = "Please close and reopen Notralo. No transaction has been created.",
            )
        }
        // Without this return the tab Scaffold would also be composed underneath the creation
        // screen.
        return
    }

    Scaffold(
        containerColor = Surface0,
        bottomBar = {
            Surface(color = Surface1, shadowElevation = 12.dp) {
                // A thin line drawn above the navigation bar to separate it from the page content.
                HorizontalDivider(thickness = 0.5.dp, color = Divider)
                NavigationBar(containerColor = Surface1, tonalElevation = 0.dp) {
                    // Builds one item per PublicDestination entry, in declaration order. A new
                    // entry adds a tab automatically, and the when below must also handle it.
                    PublicDestination.entries.forEach { item ->
                        val selected = destination == item
                        // The selected item's text icon grows from 18sp to 20sp and changes from
                        // TextMuted to NavyDeep, on top of the colors passed to
                        // NavigationBarItemDefaults.
                        NavigationBarItem(
                            selected = selected,
                            onClick = { destination = item },
                            icon = { Text(item.icon, fontWeight = FontWeight.Bold, fontSize = if (selected) 20.sp else 18.sp, color = if (selected) NavyDeep else TextMuted) },
                            label = { Text(item.label, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = NavyDeep,
                                selectedTextColor = NavyDeep,
                                indicatorColor = Color(0xFFE8EEF7),
                                unselectedIconColor = TextMuted,
                                unselectedTextColor = TextMuted,
                            ),
                        )
                    }
                }
            }
        },
    ) { padding ->
        when (destination) {
            // The Home callbacks only change shell state; the shell decides what to show from the
            // new values.
            PublicDestination.Home -> HomePublicScreen(
                modifier = Modifier.padding(padding),
                onStartEscrow = {
                    val app = context.applicationContext as? NotraloApplication
                    if (app?.authRepository?.hasMasterSession() == true) {
                        // With an existing master session, the user skips Secure Access and goes
                        // straight to full-screen transaction creation.
                        showCreateTransaction = true
                    } else {
                        // Without a session, the user is routed to Access with the MASTER target
                        // so the access screen opens in that mode.
                        accessLaunchTarget = AccessLaunchTarget.MASTER
                        destination = PublicDestination.Access
                    }
                },
                onChecks = {
                    accessLaunchTarget = it
                    destination = PublicDestination.Access
                },
                onConnectionCheck = { showChecks = true },
            )
            PublicDestination.Stores -> StoresPublicScreen(Modifier.padding(padding))
            // The trailing lambda lets the Help screen send the user back to Home, since this
            // shell's BackHandler is disabled on Help.
            PublicDestination.Help -> HelpPublicScreen(Modifier.padding(padding)) { destination = PublicDestination.Home }
            PublicDestination.Access -> {
                val app = context.applicationContext as? NotraloApplication
                if (app != null) {
                    // Ties AccessScreen to the target value, so a different target creates a fresh
                    // instance with its own remembered state rather than reusing state built for
                    // another mode.
                    key(accessLaunchTarget) {
                        AccessScreen(
                            app.authRepository,
                            Modifier.padding(padding),
                            accessLaunchTarget,
                        )
                    }
                } else FullStatusScreen("Unable to open Secure Access", "Please close and reopen Notralo. Your information has not been changed.")
            }
        }
    }
}

/**
 * This screen loads public configuration once and shows a one-line summary or a fallback message.
 * It is not referenced in NotraloAppShell, where Home is drawn by HomePublicScreen.
 */
@Composable
private fun HomeScreen(modifier: Modifier, onStartEscrow: () -> Unit, onChecks: () -> Unit) {
    // remember keeps one API instance for as long as this composable stays in composition, instead
    // of creating one on every recomposition.
    val api = remember { NetworkModule.createApi() }
    var publicInfo by remember { mutableStateOf("Loading public configuration…") }

    // With Unit as the key, the load runs once when the screen enters composition and is cancelled
    // if it leaves before finishing.
    LaunchedEffect(Unit) {
        publicInfo = try {
            // The two requests run one after the other, so a failure in the first one skips the
            // countries request.
            val config = api.config().data
            // A null country list counts as empty. For example, currency USD, default country US
            // and three countries give "USD · US · 3 supported countries", while null data gives
            // "USD · US · 0 supported countries".
            val countries = api.countries().data ?: emptyList()
            // The summary is built only when the configuration itself came back; the countries
            // result alone is not enough.
            if (config != null) {
                "${config.currency} · ${config.defaultCountry} · ${countries.size} supported countries"
            } else {
                "Public configuration unavailable"
            }
        } catch (e: Exception) {
            "Public configuration will reload when connected"
        }
    }

    // The whole page scrolls as one, so the hero area scrolls away together with the cards.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Surface0)
            .verticalScroll(rememberScrollState()),
    ) {
        // Hero
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(NavyDeep, NavyMid)))
                .statusBarsPadding()
                .padding(horizontal = 24.dp)
                .padding(top = 32.dp, bottom = 36.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Logo, headline and subtitle are stacked and centred inside the gradient hero.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Image(
                    painter = painterResource(id = R.drawable.notralo_logo),
                    contentDescription = "Notralo logo",
                    modifier = Modifier.size(100.dp),
                    contentScale = ContentScale.Fit,
                )
                Spacer(Modifier.height(14.dp))
                Text(
                    "Buy and sell with confidence",
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "Payment stays protected until delivery is confirmed.",
                    color = Color(0xFFAEC6DE),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // The 12dp spacing puts even gaps between the card rows, the buttons and the footnote.
        Column(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Feature cards row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Equal weights split the row width evenly, with a 10dp gap between the two cards.
                FeatureCard("Buyer Protection", "Funds held securely until delivery.", Modifier.weight(1f))
                FeatureCard("Seller Confidence", "Confirmed payment before you ship.", Modifier.weight(1f))
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                FeatureCard("Fair Resolution", "Dispute process protects both parties.", Modifier.weight(1f))
                // Shows publicInfo as it changes, moving from the loading text to the summary or
                // to one of the fallback messages.
                ConfigCard(publicInfo, Modifier.weight(1f))
            }

            // Adds 4dp on top of the column's 12dp spacing, giving a 16dp gap above the primary
            // button.
            Spacer(Modifier.height(4.dp))
            // Primary CTA
            Button(
                onClick = onStartEscrow,
                modifier = Modifier.fillMaxWidth().height(54.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Gold, contentColor = NavyDeep),
            ) {
                Text("Start Secure Purchase", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            }
            // Calls the onChecks parameter directly; the caller decides where this leads.
            OutlinedButton(
                onClick = onChecks,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(14.dp),
            ) { Text("Check Secure Access", fontWeight = FontWeight.SemiBold) }
            // Placed right under the check button, so the note refers to that button.
            Text(
                "No transaction or payment is created by this check.",
                color = TextMuted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * White rounded card with a title and a short message. The caller supplies the modifier, for
 * example a row weight.
 */
@Composable
private fun FeatureCard(title: String, message: String, modifier: Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = Surface1,
        shadowElevation = 1.dp,
    ) {
        // 14dp inner padding and 5dp spacing between children, the same as ConfigCard, so cards
        // placed side by side line up.
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Surface(shape = RoundedCornerShape(8.dp), color = Color(0xFFEEF3FB)) {}
            Text(title, color = NavyDeep, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
            Text(message, color = TextSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Dark card that shows whatever string it receives under a fixed "Configuration" label, with no
 * formatting of its own.
 */
@Composable
private fun ConfigCard(info: String, modifier: Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = NavyDeep,
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Configuration", color = Color(0xFF8EB3D4), style = MaterialTheme.typography.labelSmall)
            Text(info, color = Color.White, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Like FeatureCard, but it always fills the width and uses larger title type with more padding.
 */
@Composable
private fun InfoCard(title: String, message: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = Surface1,
        shadowElevation = 1.dp,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, color = NavyDeep, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(4.dp))
            Text(message, color = TextSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Full-page message layout with a centred round badge, title, message and a fixed gold footer
 * line.
 */
@Composable
private fun PlaceholderScreen(modifier: Modifier, title: String, message: String) {
    Column(
        modifier = modifier.fillMaxSize().statusBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 50 percent corner radius makes the badge a pill or circle, depending on its content
        // width.
        Surface(shape = RoundedCornerShape(50), color = Color(0xFFFFE5A3)) {
            // The badge shows only the first character of the title; an empty title gives an empty
            // badge.
            Text(title.take(1), modifier = Modifier.padding(horizontal = 22.dp, vertical = 14.dp), color = NavyDeep, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(18.dp))
        Text(title, color = NavyDeep, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(message, color = TextSecondary, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(14.dp))
        // This footer text is fixed and does not change with the title or message passed in.
        Text("Navigation ready", color = Gold, fontWeight = FontWeight.Bold)
    }
}
