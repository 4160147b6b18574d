package com.belmedor.app

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

// Réglages de l'imprimante : Wi-Fi (adresse et port) ou Bluetooth (appareil choisi).
@Composable
private fun PrinterPane(model: AppModel) {
    val context = LocalContext.current
    val store = remember { PrinterStore(context) }
    // These values are read from the store once; edits stay local until "Enregistrer" is pressed.
    var wifi by remember { mutableStateOf(store.wifi) }
    var host by remember { mutableStateOf(store.host) }
    var port by remember { mutableStateOf(store.port.toString()) }
    var chosen by remember { mutableStateOf(store.btMac) }
    val devices = remember { mutableStateListOf<String>() }

    // Whatever the grant result, the bonded list is reloaded; discovery starts only on a later tap
    // once nothing is missing.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        loadBonded(context, devices)
    }

    DisposableEffect(Unit) {
        loadBonded(context, devices)
        // Découverte en arrière-plan : une imprimante pas encore appairée apparaît ici.
        val receiver = object : BroadcastReceiver() {
            @Suppress("MissingPermission")
            override fun onReceive(ctx: Context, intent: Intent) {
                val d = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                // Entries are stored as "name\naddress", so matching on the address suffix keeps
                // each device listed once even if discovery reports it more than once.
                if (d != null && devices.none { it.endsWith("\n${d.address}") }) {
                    devices.add("${d.name ?: "(appareil sans nom)"}\n${d.address}")
                }
            }
        }
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        // From API 33 the flag overload is used; marking the receiver not exported means only
        // system broadcasts reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(receiver, filter)
        }
        onDispose {
            @Suppress("MissingPermission")
            context.getSystemService(BluetoothManager::class.java)?.adapter?.cancelDiscovery()
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that case is ignored so leaving the pane never crashes.
            try { context.unregisterReceiver(receiver) } catch (_: IllegalArgumentException) {}
        }
    }

    Column(Modifier.fillMaxSize()) {
        // A template width of 500 or more shows 80 mm: 576 gives "80 mm", 384 gives "58 mm".
        Text(
            "Papier du ticket : ${if (model.template.width >= 500) "80 mm" else "58 mm"} " +
                "(modèle de la boutique).",
        )
        Spacer(Modifier.height(8.dp))
        Row {
            FilterChip(selected = wifi, onClick = { wifi = true }, label = { Text("Wi-Fi (IP)") })
            Spacer(Modifier.padding(4.dp))
            FilterChip(selected = !wifi, onClick = { wifi = false }, label = { Text("Bluetooth appairé") })
        }

        if (wifi) {
            OutlinedTextField(
                value = host,
                onValueChange = { host = it },
                label = { Text("Adresse IP de l'imprimante") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = port,
                onValueChange = { port = it },
                label = { Text("Port (9100)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            Button(onClick = {
                val need = bluetoothPerms().filter {
                    ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
                }
                if (need.isEmpty()) {
                    loadBonded(context, devices)
                    // Appairées ou pas, on lance la découverte : une imprimante non
                    // appairée apparaît ci-dessous.
                    @Suppress("MissingPermission")
                    context.getSystemService(BluetoothManager::class.java)?.adapter?.let {
                        // A SecurityException here, for example when a permission is withdrawn
                        // between the check and this call, leaves the list as it is.
                        try { it.startDiscovery() } catch (_: SecurityException) {}
                    }
                }
                else ask.launch(need.toTypedArray())
            }) { Text("Actualiser la liste") }
            Text(
                "Appaire d'abord l'imprimante dans Android. PIN souvent 0000 ou 1234.",
                style = MaterialTheme.typography.bodySmall,
            )
            LazyColumn(modifier = Modifier.weight(1f, false).height(220.dp)) {
                items(devices) { d ->
                    val mac = d.substringAfter("\n")
                    FilterChip(
                        selected = chosen == mac,
                        onClick = { chosen = mac },
                        label = { Text(d) },
                    )
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        // Only the selected transport's fields are saved; the other keeps its stored values. A
        // port that does not parse, such as "" or "91a0", is saved as 9100.
        Button(onClick = {
            store.wifi = wifi
            if (wifi) { store.host = host.trim(); store.port = port.toIntOrNull() ?: 9100 } else store.btMac = chosen
            model.notice = "Imprimante enregistrée."
        }, modifier = Modifier.fillMaxWidth()) { Text("Enregistrer") }

        // Both test buttons are disabled while printing, so a second job cannot start over the
        // first.
        Button(onClick = { model.testPlain() }, modifier = Modifier.fillMaxWidth(), enabled = !model.printing) {
            Text(if (model.printing) "Envoi…" else "Essai texte (court)")
        }
        OutlinedButton(onClick = { model.testPrint() }, modifier = Modifier.fillMaxWidth(), enabled = !model.printing) {
            Text("Essai grille (diagnostic mode hex)")
        }
        // Pendant une impression, permet de l'arrêter sans attendre.
        if (model.printing) {
            OutlinedButton(onClick = { model.stopPrint() }, modifier = Modifier.fillMaxWidth(), enabled = true) {
                Text("Arrêter l'impression")
            }
        }
        Text(
            "Commence par l'essai texte : quelques mots et une coupe. Si le papier sort en colonnes de 00, " +
                "l'imprimante est en mode hexadécimal. Éteins-la et rallume-la sans maintenir la touche d'avance.",
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.height(12.dp))
        DiagnosticBlock(model)
    }
}
