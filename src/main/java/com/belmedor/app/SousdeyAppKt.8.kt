package com.belmedor.app

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
private fun TicketSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun ProductsPane(model: AppModel) {
    if (model.products.isEmpty()) { Text("Aucun code produit chargé pour cette boutique."); return }
    LazyColumn {
        // LazyColumn keys must be unique, so product keys must not repeat.
        items(items = model.products, key = { it.key }) { product -> ProductItem(product) }
    }
}

@Composable
private fun OrdersPane(model: AppModel) {
    // Busy is checked first so a list still loading isn't reported as empty.
    if (model.busy) { Text("Chargement des commandes…"); return }
    if (model.orders.isEmpty()) { Text("Aucune commande récente pour cette boutique."); return }
    LazyColumn {
        items(items = model.orders) { order -> OrderItem(order) }
    }
}

/**
 * Unknown states read "En attente"; an empty state stays blank.
 */
private fun frenchState(state: String): String = when (state.lowercase()) {
    "live" -> "En direct"; "connecting" -> "Connexion"; "offline" -> "Hors ligne"; "error" -> "Erreur"
    "ended" -> "Terminé"; "checking" -> "Vérification"; "disabled" -> "Arrêté"; "" -> ""; else -> "En attente"
}

private fun looksTechnical(text: String): Boolean =
    text.contains("Exception") || text.contains("Unable to", true) || text.contains("Error:", true)

/**
 * API 31 and later use the Bluetooth runtime permissions; older versions need fine location to
 * scan.
 */
private fun bluetoothPerms(): List<String> = if (Build.VERSION.SDK_INT >= 31)
    listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
else listOf(Manifest.permission.ACCESS_FINE_LOCATION)

// Adds each bonded device whose address is not yet listed; stops quietly without Bluetooth permission.
private fun loadBonded(context: Context, devices: MutableList<String>) {
    val adapter = (context.getSystemService(BluetoothManager::class.java)?.adapter) ?: return
    try {
        for (device in adapter.bondedDevices ?: emptySet()) {
            val line = deviceLine(device)
            // Each listed line ends with its device's address, so matching by suffix skips a
            // device already listed even under another name, e.g. "Imprimante 00:11:22:33:44:55".
            if (devices.none { it.endsWith(device.address) }) devices.add(line)
        }
    } catch (_: SecurityException) {}
}

/**
 * Reading the name can throw SecurityException without Bluetooth permission; the address alone is
 * then labelled "Imprimante".
 */
internal fun deviceLine(dev: BluetoothDevice): String =
    (try { dev.name } catch (_: SecurityException) { null } ?: "Imprimante") + " " + dev.address
