package com.belmedor.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

enum class Screen { Shops, Product, Pick, Sale, List, Reports }

private val buttonShape = RoundedCornerShape(8.dp)

/**
 * A Scaffold with a bottom NavigationBar (shop / reports) plus a centre
 * switch into the Sale flow, enabled once a shop is chosen.
 */
@Composable
fun SousdeyApp(model: AppModel) {
    // Held with remember only, so the chosen screen lasts as long as this composition does.
    var screen by remember { mutableStateOf(Screen.Shops) }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {},
        bottomBar = {
            Column {
                NavigationBar {
                    NavTab(Screen.Shops, "🛍", "Boutique", screen) { screen = it }
                    // Weighted like the two NavigationBarItems around it, so the switch gets an
                    // equal share of the bar's width, centred in its slot.
                    Box(
                        modifier = Modifier.weight(1f).height(IntrinsicSize.Min),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Checked only on Sale, so on any other screen the switch shows off.
                        // Turning it off always returns to Shops. It stays disabled until
                        // model.shop is set.
                        Switch(
                            checked = screen == Screen.Sale,
                            onCheckedChange = { screen = if (it) Screen.Sale else Screen.Shops },
                            enabled = model.shop != null,
                        )
                    }
                    NavTab(Screen.Reports, "📊", "Rapports", screen) { screen = it }
                }
            }
        }
    ) { padding ->
        androidx.compose.foundation.layout.Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            when (screen) {
                Screen.Shops -> ShopPane(model)
                Screen.Product -> ProductPane(model)
                Screen.Pick -> PickPane(model)
                Screen.Sale -> SalePane(model)
                Screen.List -> EntriesPane(model)
                Screen.Reports -> ReportsPane(model)
            }
        }
    }
}

@Composable
private fun RowScope.NavTab(s: Screen, icon: String, label: String, current: Screen, onSelect: (Screen) -> Unit) {
    NavigationBarItem(
        selected = current == s,
        onClick = { onSelect(s) },
        icon = { androidx.compose.material3.Text(icon) },
        label = { androidx.compose.material3.Text(label) },
    )
}

@Composable
private fun ShopPane(model: AppModel) {
    var query by remember { mutableStateOf("") }
    Column {
        androidx.compose.material3.Text("Choisis la boutique à suivre.")
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                label = { androidx.compose.material3.Text("Recherche") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.padding(4.dp))
            // Disabled while model.busy, so a second search cannot be started from here until the
            // current one ends. The query is passed as typed, including when empty.
            Button(onClick = { model.searchShops(query) }, enabled = !model.busy) {
                androidx.compose.material3.Text("🔍")
            }
        }
        // Items are keyed per shop so they keep their state across updates.
        LazyColumn(contentPadding = PaddingValues(vertical = 8.dp)) {
            // Ids must be unique within model.shops, since LazyColumn rejects duplicate keys.
            items(model.shops, key = { it.id }) { shop -> shopItemContent(shop, model) }
        }
    }
}
