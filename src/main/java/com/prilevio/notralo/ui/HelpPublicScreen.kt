/*
 * Shows the public help content at two levels inside one lazy list: the groups of pages, and, once
 * a slug is chosen, that page's title and sections. Both loads run through publicLoad into
 * PublicLoad states, and publicLoadItems turns those states into list rows with a retry action.
 * openSlug picks the level; it is saveable, so the level survives recreation while the data itself
 * is fetched again by the effects.
 */
package com.prilevio.notralo.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prilevio.notralo.data.api.NetworkModule
import com.prilevio.notralo.data.api.PageDetailData
import com.prilevio.notralo.data.api.PageGroupsData
import com.prilevio.notralo.data.api.PageSectionData
import com.prilevio.notralo.ui.theme.NotraloBackground
import com.prilevio.notralo.ui.theme.NotraloNavy
import kotlinx.coroutines.launch

/**
 * A section's content is raw JSON: its text fields are shown as they are and its lists one bullet
 * a line, in the order the server sent them.
 */
private fun sectionText(section: PageSectionData): String = section.content.entrySet().joinToString("\n") { (_, value) ->
    when {
        // Each array element is read with asString, which Gson supports for primitives; an object
        // element throws. Example: ["Pay","Ship"] becomes "• Pay" and "• Ship" on two lines.
        value.isJsonArray -> value.asJsonArray.joinToString("\n") { "• ${it.asString}" }
        // A primitive is shown unquoted. JsonNull and objects reach the else branch and appear as
        // JSON text, with null showing as the word null.
        value.isJsonPrimitive -> value.asString
        else -> value.toString()
    }
}

@Composable
fun HelpPublicScreen(modifier: Modifier, onHome: () -> Unit) {
    // A client with no token store, so help pages are fetched without a session.
    val api = remember { NetworkModule.createApi() }
    val scope = rememberCoroutineScope()
    // Starts as Loading, so the list shows its loading state before the first effect runs.
    var groups by remember { mutableStateOf<PublicLoad<PageGroupsData>>(PublicLoad.Loading) }
    var openSlug by rememberSaveable { mutableStateOf<String?>(null) }
    var page by remember { mutableStateOf<PublicLoad<PageDetailData>>(PublicLoad.Loading) }

    // Resets to Loading before each call, so a retry from an error row shows loading again.
    suspend fun loadGroups() {
        groups = PublicLoad.Loading
        groups = publicLoad { api.pages() }
    }

    suspend fun loadPage(slug: String) {
        page = PublicLoad.Loading
        page = publicLoad { api.page(slug) }
    }

    LaunchedEffect(Unit) { loadGroups() }
    // Keyed on openSlug. Choosing a page loads it; going back to null loads nothing and leaves the
    // old page state until the next choice resets it to Loading.
    LaunchedEffect(openSlug) { openSlug?.let { loadPage(it) } }

    // The shell leaves back to this screen: an open page closes first, then Help returns Home.
    BackHandler { if (openSlug != null) openSlug = null else onHome() }

    LazyColumn(
        modifier = modifier.fillMaxSize().background(NotraloBackground),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Copied to a local val so the smart cast to non-null holds inside the lambdas below,
        // including the retry's loadPage(slug).
        val slug = openSlug
        if (slug == null) {
            item {
                Column {
                    TextButton(onClick = onHome) { Text("← Home") }
                    Text("Help", color = NotraloNavy, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                }
            }
            publicLoadItems(groups, retry = { scope.launch { loadGroups() } }) { data ->
                items(data.groups, key = { it.id }, contentType = NoContentType) { group ->
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(group.name, color = NotraloNavy, fontWeight = FontWeight.Bold)
                        group.pages.forEach { item ->
                            Surface(
                                onClick = { openSlug = item.slug },
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(14.dp),
                                color = Color.White,
                                shadowElevation = 1.dp,
                            ) {
                                Column(Modifier.padding(14.dp)) {
                                    Text(item.title, fontWeight = FontWeight.SemiBold)
                                    item.metaDescription?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            item { TextButton(onClick = { openSlug = null }) { Text("← Help") } }
            publicLoadItems(page, retry = { scope.launch { loadPage(slug) } }) { detail ->
                item {
                    Column {
                        Text(detail.title, color = NotraloNavy, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                        detail.groupName?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    }
                }
                // Sections are addressed by index, and ItemContentType builds the content type
                // from a lambda that reads each section's type, together with the section list.
                items(detail.sections.size, contentType = ItemContentType({ (this as PageSectionData).type }, detail.sections)) { index ->
                    val section = detail.sections[index]
                    // Only a section whose type is exactly "heading" is bold; every other section
                    // is normal weight.
                    Text(sectionText(section), fontWeight = if (section.type == "heading") FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
    }
}
