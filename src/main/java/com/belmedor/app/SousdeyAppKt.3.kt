package com.belmedor.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.unit.dp

/* ── App root ────────────────────────────────────────────────────────────── */

@Composable
fun SousdeyApp() {
    // The model survives recomposition but not recreation of the composition, since remember does
    // not save state.
    val model = remember { AppModel() }
    SousdeyTheme {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            when (model.screen) {
                Screen.Home -> HomePane(model)
                Screen.TikTok -> TikTokPane(model)
                Screen.Ticket -> TicketPane(model)
            }
        }
    }
}

@Composable
private fun HomePane(model: AppModel) {
    // The typed id lives only while this pane is shown, so it resets to empty after visiting
    // another screen.
    var typed by remember { mutableStateOf("") }
    Column {
        Text(tx(model.lang, "Lives", "Mivantana"), style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        Row {
            FilterChip(selected = model.lang == "fr", onClick = { model.lang = "fr" }, label = { Text("FR") })
            Spacer(Modifier.padding(4.dp))
            FilterChip(selected = model.lang == "mg", onClick = { model.lang = "mg" }, label = { Text("MG") })
        }
        Spacer(Modifier.height(8.dp))
        Row {
            if (model.flags.facebook) {
                Button(onClick = { }, enabled = false) { Text("Facebook") }
                Spacer(Modifier.padding(4.dp))
            }
            if (model.flags.tiktok) {
                OutlinedButton(onClick = { model.go(Screen.TikTok) }) { Text("TikTok") }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row {
            // The field takes whatever width the Go button leaves.
            OutlinedTextField(value = typed, onValueChange = { typed = it }, modifier = Modifier.weight(1f), label = { Text("ID du live") }, singleLine = true)
            Spacer(Modifier.padding(4.dp))
            // Blank or whitespace-only input keeps the button disabled, so openTypedLive is never
            // called with it from here.
            Button(onClick = { model.openTypedLive(typed) }, enabled = typed.isNotBlank()) { Text("Go") }
        }
        Spacer(Modifier.height(8.dp))
        // Keys are live ids, so each id must be unique within model.lives, because LazyColumn
        // rejects duplicate keys.
        LazyColumn { items(model.lives, key = { it.id }) { lv -> LiveRow(lv, model) } }
        // This hint waits until loading is done, so an empty list is not reported while a fetch is
        // still running.
        if (model.lives.isEmpty() && !model.busy) {
            Text("Aucun live récent. Colle l'ID du live, ou actualise quand la page est en direct.")
        }
        Spacer(Modifier.height(12.dp))
        Row {
            if (model.flags.products) {
                // With both flags on, the two buttons share the row equally.
                OutlinedButton(onClick = { model.openProducts() }, modifier = Modifier.weight(1f)) { Text(tx(model.lang, "Produits", "Vokatra")) }
                Spacer(Modifier.padding(4.dp))
            }
            if (model.flags.facebook) {
                OutlinedButton(onClick = { model.loadOrders() }, modifier = Modifier.weight(1f)) { Text(tx(model.lang, "Commandes", "Baiko")) }
            }
        }
        if (model.flags.tickets) {
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = { model.go(Screen.Ticket) }, modifier = Modifier.fillMaxWidth()) {
                Text(tx(model.lang, "Modèle de ticket", "Modely tapakila"))
            }
        }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(onClick = { model.logout() }) { Text("Déconnexion") }
    }
}

@Composable
private fun LiveRow(lv: LiveVideo, model: AppModel) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            // A live without a title is labelled by its id.
            Text(lv.title ?: "Live ${lv.id}", maxLines = 1)
            // The chip and its spacer appear only when atChip returns a label.
            atChip(lv)?.let { label ->
                Spacer(Modifier.height(4.dp))
                AssistChip(onClick = {}, label = { Text(label) })
            }
        }
        TextButton(onClick = { model.openLive(lv) }) { Text(tx(model.lang, "Ouvrir", "Sokafana")) }
    }
}
