/*
 * Compose interface for a seller app, built as one Scaffold whose title, top-bar buttons and body
 * all follow model.screen, so moving between screens only means changing that field on the shared
 * AppModel. Each pane reads its state from the model and calls model methods on user actions.
 * Login fields, the shop query, the typed live ID and the printer settings draft are kept in local
 * remember state instead. The printer pane copies its values from PrinterStore and writes them
 * back only on save; while shown, it also lists bonded Bluetooth devices and collects discovery
 * broadcasts. The ticket pane saves every change through model.saveChoice and redraws a preview
 * bitmap off the main thread.
 */
package com.belmedor.app

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Adding a value here breaks compilation until SousdeyApp's title `when` has a branch for it,
 * because that `when` is an expression assigned to a val.
 */
enum class Screen { Login, Shops, Home, Live, TikTok, Printer, Products, Orders, Ticket }

private val buttonShape = RoundedCornerShape(8.dp)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SousdeyApp(model: AppModel = viewModel()) {
    // Login uses a fixed title and Home uses the held account's name, falling back to the
    // localized lives label while model.account is null.
    val title = when (model.screen) {
        Screen.Login -> "Sousdey Mada"
        Screen.Shops -> tx(model.lang, "Boutiques", "Fivarotana")
        Screen.Home -> model.account?.name ?: tx(model.lang, "Lives", "Mivantana")
        Screen.Live -> "Facebook"
        Screen.TikTok -> "TikTok"
        Screen.Printer -> tx(model.lang, "Imprimante", "Printy")
        Screen.Products -> tx(model.lang, "Produits", "Vokatra")
        Screen.Orders -> tx(model.lang, "Commandes", "Baiko")
        Screen.Ticket -> tx(model.lang, "Modèle de ticket", "Modely tapakila")
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = { topBarNavigation(model) },
                actions = { topBarActions(model) }
            )
        }
    ) { innerPadding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp)
        ) {
            // The error and notice lines sit above every pane, so a notice set from any screen,
            // such as the printer save or the diagnostic copy, shows up here.
            model.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(bottom = 8.dp)) }
            model.notice?.let { Text(it, color = MaterialTheme.colorScheme.secondary, modifier = Modifier.padding(bottom = 8.dp)) }
            // The body is chosen by the same model.screen value as the title, so the two always
            // match.
            when (model.screen) {
                Screen.Login -> LoginPane(model)
                Screen.Shops -> ShopPane(model)
                Screen.Home -> HomePane(model)
                Screen.Live -> LivePane(model)
                Screen.TikTok -> TikTokPane(model)
                Screen.Printer -> PrinterPane(model)
                Screen.Products -> ProductsPane(model)
                Screen.Orders -> OrdersPane(model)
                Screen.Ticket -> TicketPane(model)
            }
        }
    }
}

@Composable
private fun topBarNavigation(model: AppModel) {
    // Login and Home are where the app starts: there is nothing to go back to.
    if (model.screen != Screen.Login && model.screen != Screen.Home) {
        TextButton(onClick = { model.back() }) { Text("←") }
    }
}

@Composable
private fun topBarActions(model: AppModel) {
    // Shown once an account is held: printer settings and a reload of the home data.
    if (model.account == null) return
    val printer = stringResource(R.string.menu_printer)
    val reload = stringResource(R.string.menu_reload)
    // The two buttons show only an emoji, and screen readers get their labels from the semantics
    // content descriptions.
    TextButton(onClick = { model.go(Screen.Printer) }, modifier = Modifier.semantics { contentDescription = printer }) { Text("🖨") }
    TextButton(onClick = { model.refreshHome() }, modifier = Modifier.semantics { contentDescription = reload }) { Text("🔄") }
}

// Seller sign-in screen: two text fields, the sign-in button and, after a
// failed attempt, the diagnostic block.
@Composable
private fun LoginPane(model: AppModel) {
    // The credentials live only in this composable's remembered state, so they are lost once the
    // screen leaves Login, and the model receives them only through model.login.
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            tx(model.lang, "Connexion vendeur", "Fidirana mpivarotra"),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        Text(tx(model.lang, "Le même identifiant que sur le site Sousdey.", "Io anarana fidirana io no ampiasaina ao amin'ny tranonkala."))
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(user, { user = it }, label = { Text(tx(model.lang, "Nom d'utilisateur", "Anarana fidirana")) },
            singleLine = true, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(pass, { pass = it }, label = { Text(tx(model.lang, "Mot de passe", "Teny miafina")) },
            singleLine = true, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(16.dp))
        // Whitespace-only input keeps the button disabled, because isNotBlank is false for it,
        // e.g. a user of "  " with any password.
        Button({ model.login(user, pass) }, enabled = !model.busy && user.isNotBlank() && pass.isNotBlank(),
            modifier = Modifier.fillMaxWidth()) {
            Text(if (model.busy) tx(model.lang, "Connexion…", "Miditra…") else tx(model.lang, "Entrer", "Hiditra"))
        }
        // The block appears only while model.error is non-null, so the first attempt shows no
        // diagnostic.
        model.error?.let { DiagnosticBlock(model) }
    }
}

/** App diagnostic block + copy button. */
@Composable
private fun DiagnosticBlock(model: AppModel) {
    val context = LocalContext.current
    // The text is computed once per composition, and the same string is both displayed and copied,
    // so the clipboard holds exactly what is on screen.
    val text = model.diagnostic()

    Text("Diagnostic", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
    Text(text, style = MaterialTheme.typography.bodySmall)
    TextButton(onClick = {
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        clipboard?.setPrimaryClip(ClipData.newPlainText("Sousdey", text))
        model.notice = "Diagnostic copié."
    }) { Text("Copier le diagnostic") }
}

@Composable
private fun ShopPane(model: AppModel) {
    // The query is local, and a search runs only when the button is pressed, not on each
    // keystroke.
    var query by remember { mutableStateOf("") }
    Column {
        Text("Choisis la boutique à suivre.")
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                label = { Text("Recherche") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.padding(4.dp))
            // The search button stays disabled while model.busy is true.
            Button(onClick = { model.searchShops(query) }, enabled = !model.busy) {
                Text("🔍")
            }
        }
        // Items are keyed per shop so they keep their state across updates.
        LazyColumn(contentPadding = PaddingValues(vertical = 8.dp)) {
            // LazyColumn requires unique keys, so two shops with the same id in model.shops would
            // make the list throw.
            items(model.shops, key = { it.id }) { shop -> shopItemContent(shop, model) }
        }
    }
}

@Composable
private fun shopItemContent(shop: Shop, model: AppModel) {
    // Because clickable comes before padding, the vertical padding is inside the touch target.
    Column(Modifier.fillMaxWidth().clickable { model.pickShop(shop) }.padding(vertical = 8.dp)) {
        Text(shop.name, fontWeight = FontWeight.SemiBold)
        Text("@${shop.username}", style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun HomePane(model: AppModel) {
    // The typed live ID is local, so it is cleared whenever Home leaves composition.
    var typed by remember { mutableStateOf("") }
    Column {
        Text(tx(model.lang, "Lives", "Mivantana"), style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        Row {
            // The chips set model.lang to the literals "fr" and "mg", and each chip is compared
            // against the same literal to decide its selected state.
            FilterChip(selected = model.lang == "fr", onClick = { model.lang = "fr" }, label = { Text("FR") })
            Spacer(Modifier.padding(4.dp))
            FilterChip(selected = model.lang == "mg", onClick = { model.lang = "mg" }, label = { Text("MG") })
        }
        Spacer(Modifier.height(8.dp))
        Row {
            // Facebook shows as a disabled button with no action, while TikTok navigates to its
            // screen; each appears only when its flag is set.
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
            OutlinedTextField(value = typed, onValueChange = { typed = it }, modifier = Modifier.weight(1f), label = { Text("ID du live") }, singleLine = true)
            Spacer(Modifier.padding(4.dp))
            // The typed ID is passed exactly as entered, untrimmed; only a blank value keeps Go
            // disabled.
            Button(onClick = { model.openTypedLive(typed) }, enabled = typed.isNotBlank()) { Text("Go") }
        }
        Spacer(Modifier.height(8.dp))
        LazyColumn { items(model.lives, key = { it.id }) { lv -> LiveRow(lv, model) } }
        // The empty-list hint is hidden while busy, so it does not flash during a reload.
        if (model.lives.isEmpty() && !model.busy) {
            Text("Aucun live récent. Colle l'ID du live, ou actualise quand la page est en direct.")
        }
        Spacer(Modifier.height(12.dp))
        Row {
            // The products button depends on flags.products, but the orders button depends on
            // flags.facebook.
            if (model.flags.products) {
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
        // Logout is always offered on Home, whatever the flags are.
        OutlinedButton(onClick = { model.logout() }) { Text("Déconnexion") }
    }
}

@Composable
private fun LiveRow(lv: LiveVideo, model: AppModel) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(lv.title, maxLines = 1)
            // atChip yields a label only for live videos, so finished videos get neither the
            // spacer nor the chip.
            atChip(lv)?.let { label ->
                Spacer(Modifier.height(4.dp))
                // The chip has an empty onClick and serves only as a status badge.
                AssistChip(onClick = {}, label = { Text(label) })
            }
        }
        TextButton(onClick = { model.openLive(lv.id, lv.title) }) { Text(tx(model.lang, "Ouvrir", "Sokafana")) }
    }
}

/**
 * lv.live = true gives "En direct", and false gives null, which LiveRow uses to skip the chip.
 */
private fun atChip(lv: LiveVideo): String? = if (lv.live) "En direct" else null

@Composable
private fun LivePane(model: AppModel) {
    Column {
        Text(
            model.liveTitle,
            fontWeight = FontWeight.Bold,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // This switch and the one on the TikTok pane both write model.autoPrint, so a change
            // on one screen shows on the other.
            Text("Impression auto", modifier = Modifier.weight(1f))
            Switch(
                checked = model.autoPrint,
                onCheckedChange = { model.autoPrint = it },
            )
        }
        Text(
            "Les nouveaux commentaires avec un code ou un téléphone sont imprimés. " +
                "Le ticket reste sur cette page.",
            style = MaterialTheme.typography.bodySmall,
        )
        // The stop button exists only while model.printing is true.
        if (model.printing) {
            OutlinedButton(onClick = { model.stopPrint() }, modifier = Modifier.fillMaxWidth()) {
                Text("Arrêter l'impression")
            }
        }
        LazyColumn {
            items(
                model.comments,
                key = { it.id },
            ) { comment ->
                val selected = model.selectedIds.contains(comment.id)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { model.toggleCommentSelection(comment) }
                        .then(
                            if (selected) {
                                Modifier.background(
                                    MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f),
                                )
                            } else {
                                Modifier
                            },
                        )
                        .padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(
                        checked = selected,
                        onCheckedChange = { model.toggleCommentSelection(comment) },
                    )
                    Column(Modifier.weight(1f)) {
                        // Blank parts are dropped before joining, e.g. name "Rina" and an empty
                        // hint give "Rina", and both blank give an empty label line.
                        Text(
                            listOf(comment.name, model.hint(comment.message)).filter { it.isNotBlank() }.joinToString(" · "),
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Text(comment.message, maxLines = 2)
                    }
                }
            }
        }
        if (model.comments.isEmpty()) {
            Text("En attente des commentaires…")
        }
    }
}

// TikTok live pane: account field, follow button, status lines,
// auto-print switch and the incoming comment feed.
@Composable
private fun TikTokPane(model: AppModel) {
    Column {
        // The account name is bound to model.ttUser, not local state, so it persists across visits
        // for as long as the model lives.
        OutlinedTextField(
            value = model.ttUser,
            onValueChange = { model.ttUser = it },
            label = { Text("Compte TikTok") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = { model.followTikTok() },
            enabled = !model.busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (model.busy) "Connexion…" else "Suivre ce live") }

        // ttState is lowercased and translated first, e.g. state "LIVE" with title "Vente" gives
        // "En direct · Vente", and an empty title leaves just "En direct".
        if (model.ttState.isNotBlank()) {
            val statusLine = listOf(
                frenchState(model.ttState),
                model.ttTitle,
            ).filter { it.isNotBlank() }.joinToString(" · ")
            Text(
                statusLine,
                modifier = Modifier.padding(top = 8.dp),
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The rules line is shown only when the model has non-blank rules text.
        if (model.ttRules.isNotBlank()) {
            Text(
                model.ttRules,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Technical error details are not shown to the user
        if (model.ttDetail.isNotBlank() && !looksTechnical(model.ttDetail)) {
            Text(model.ttDetail, style = MaterialTheme.typography.bodySmall)
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Impression auto", modifier = Modifier.weight(1f))
            Switch(checked = model.autoPrint, onCheckedChange = { model.autoPrint = it })
        }
        // This hint says matching comments are printed on this screen without RawBT.
        Text(
            "Les nouveaux commentaires avec un code ou un téléphone sont imprimés ici, sans RawBT.",
            style = MaterialTheme.typography.bodySmall,
        )
        if (model.printing) {
            OutlinedButton(
                onClick = { model.stopPrint() },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Arrêter l'impression") }
        }

        LazyColumn {
            // Each row is keyed by comment id, so duplicate ids from the feed would make the list
            // throw.
            items(model.ttComments, key = { it.id }) { comment ->
                TtCommentRow(comment, model)
            }
        }
        if (model.ttComments.isEmpty()) Text("En attente des commentaires TikTok…")
    }
}

@Composable
private fun TtCommentRow(comment: TtComment, model: AppModel) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // A blank display name falls back to the handle, e.g. an empty name with handle "rina"
            // shows "@rina".
            Text(comment.name.ifBlank { "@${comment.handle}" }, style = MaterialTheme.typography.labelMedium)
            Text(comment.text, maxLines = 2)
            // The code and phone the site detected, when there are any.
            val found = listOf(comment.sku, comment.phone).filter { it.isNotBlank() }.joinToString(" · ")
            if (found.isNotBlank()) Text(found, style = MaterialTheme.typography.bodySmall)
        }
        // Single-comment printing is disabled while any print is running, whichever screen started
        // it.
        TextButton(onClick = { model.printTikTok(comment) }, enabled = !model.printing) { Text("Imprimer") }
    }
}

// Réglages de l'imprimante : Wi-Fi (adresse et port) ou Bluetooth (appareil choisi).
@Composable
private fun PrinterPane(model: AppModel) {
    val context = LocalContext.current
    // The store is created once, and its fields seed the local state only on first composition, so
    // edits remain a draft until Enregistrer is pressed.
    val store = remember { PrinterStore(context) }
    var wifi by remember { mutableStateOf(store.wifi) }
    var host by remember { mutableStateOf(store.host) }
    // The port is held as text for the field and converted to a number only on save.
    var port by remember { mutableStateOf(store.port.toString()) }
    var chosen by remember { mutableStateOf(store.btMac) }
    // Each entry is "name\naddress", and both loadBonded and the discovery receiver skip an
    // address that is already present.
    val devices = remember { mutableStateListOf<String>() }

    // Whatever the permission result, only the bonded list is reloaded here; discovery starts on a
    // later tap of the refresh button.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        loadBonded(context, devices)
    }

    // Keyed on Unit, this effect runs once per entry into composition: it registers the receiver
    // then and removes it in onDispose.
    DisposableEffect(Unit) {
        loadBonded(context, devices)
        // Découverte en arrière-plan : une imprimante pas encore appairée apparaît ici.
        val receiver = object : BroadcastReceiver() {
            @Suppress("MissingPermission")
            override fun onReceive(ctx: Context, intent: Intent) {
                // A broadcast is added only when its device address is not already listed after a
                // newline.
                val d = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                if (d != null && devices.none { it.endsWith("\n${d.address}") }) {
                    // A null device name is shown with a placeholder label.
                    devices.add("${d.name ?: "(appareil sans nom)"}\n${d.address}")
                }
            }
        }
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        // The RECEIVER_NOT_EXPORTED flag only exists from API 33, and ACTION_FOUND is a system
        // broadcast, which still reaches a non-exported receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(receiver, filter)
        }
        onDispose {
            // Discovery started by the refresh button is cancelled before unregistering, and the
            // catch covers unregisterReceiver's IllegalArgumentException when the receiver is not
            // registered.
            @Suppress("MissingPermission")
            context.getSystemService(BluetoothManager::class.java)?.adapter?.cancelDiscovery()
            try { context.unregisterReceiver(receiver) } catch (_: IllegalArgumentException) {}
        }
    }

    Column(Modifier.fillMaxSize()) {
        // The label comes from the template width, e.g. width 520 gives "80 mm" and width 480
        // gives "58 mm".
        Text(
            "Papier du ticket : ${if (model.template.width >= 500) "80 mm" else "58 mm"} " +
                "(modèle de la boutique).",
        )
        Spacer(Modifier.height(8.dp))
        Row {
            // The chips only flip the local wifi flag; nothing reaches the store until save.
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
            // Only missing permissions are requested; when none are missing, the bonded list is
            // reloaded and discovery starts right away.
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
                        // startDiscovery can throw SecurityException, which is swallowed so a
                        // denied scan leaves the list unchanged.
                        try { it.startDiscovery() } catch (_: SecurityException) {}
                    }
                }
                else ask.launch(need.toTypedArray())
            }) { Text("Actualiser la liste") }
            Text(
                "Appaire d'abord l'imprimante dans Android. PIN souvent 0000 ou 1234.",
                style = MaterialTheme.typography.bodySmall,
            )
            // The list is given a fixed height of 220 dp, and weight with fill = false lets it
            // take less space when the column runs short.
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
        // The mode is always saved; Wi-Fi saves the trimmed host and a port that falls back to
        // 9100 when it is not a number (e.g. "91OO" or an empty field), while Bluetooth saves only
        // the chosen address and leaves the other mode's stored values as they were.
        Button(onClick = {
            store.wifi = wifi
            if (wifi) { store.host = host.trim(); store.port = port.toIntOrNull() ?: 9100 } else store.btMac = chosen
            model.notice = "Imprimante enregistrée."
        }, modifier = Modifier.fillMaxWidth()) { Text("Enregistrer") }

        // Both test prints are disabled while model.printing is true, so a test cannot start over
        // a running print.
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
        // Unlike the login screen, the diagnostic block here is shown whether or not there is an
        // error.
        DiagnosticBlock(model)
    }
}

// Draws the ticket settings screen: the design and language chips, the toggles,
// the footer field, the preview and the test-print button.
@Composable
private fun TicketPane(model: AppModel) {
    val context = LocalContext.current
    // No control keeps local state: each one saves a copy of this choice with one field changed,
    // and what it displays comes back from model.choice.
    val choice = model.choice
    // Aperçu du ticket, régénéré quand le choix, le nom de la boutique ou la
    // largeur change. Rendu hors thread principal ; null tant que ça charge.
    val preview by produceState<Bitmap?>(
        initialValue = null,
        choice, model.template.shopName, model.template.width
    ) {
        value = withContext(Dispatchers.Default) {
            renderTicketPreview(context, choice, model)
        }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.Start
    ) {
        // Choix du modèle de ticket.
        Text("Modèle", fontWeight = FontWeight.SemiBold)
        // With Int.MAX_VALUE per row, the chips wrap only when the width runs out.
        FlowRow(
            horizontalArrangement = Arrangement.Start,
            verticalArrangement = Arrangement.Top,
            maxItemsInEachRow = Int.MAX_VALUE
        ) {
            TicketDesign.entries.forEach { d ->
                FilterChip(
                    selected = choice.design == d,
                    onClick = { model.saveChoice(choice.copy(design = d)) },
                    label = { Text(d.label) },
                    modifier = Modifier.padding(end = 4.dp, bottom = 4.dp)
                )
            }
        }
        Spacer(Modifier.height(8.dp))

        // Langue du texte du ticket, limitée à celles de ticketLangs().
        Text("Langue du ticket", fontWeight = FontWeight.SemiBold)
        FlowRow(
            horizontalArrangement = Arrangement.Start,
            verticalArrangement = Arrangement.Top,
            maxItemsInEachRow = Int.MAX_VALUE
        ) {
            // The order follows the enum declaration, filtered to the languages ticketLangs()
            // returns.
            TicketLang.entries.filter { it in ticketLangs() }.forEach { l ->
                FilterChip(
                    selected = choice.lang == l,
                    onClick = { model.saveChoice(choice.copy(lang = l)) },
                    label = { Text(l.label) },
                    modifier = Modifier.padding(end = 4.dp, bottom = 4.dp)
                )
            }
        }
        Spacer(Modifier.height(8.dp))

        // Sections affichées sur le ticket.
        TicketSwitch("Nom de la boutique", choice.showShop) {
            model.saveChoice(choice.copy(showShop = it))
        }
        TicketSwitch("Date et heure", choice.showDate) {
            model.saveChoice(choice.copy(showDate = it))
        }
        TicketSwitch("Nom du client", choice.showCustomer) {
            model.saveChoice(choice.copy(showCustomer = it))
        }
        TicketSwitch("Commentaire", choice.showComment) {
            model.saveChoice(choice.copy(showComment = it))
        }
        TicketSwitch("Code", choice.showCode) {
            model.saveChoice(choice.copy(showCode = it))
        }
        TicketSwitch("Prix", choice.showPrice) {
            model.saveChoice(choice.copy(showPrice = it))
        }
        TicketSwitch("Téléphone", choice.showPhone) {
            model.saveChoice(choice.copy(showPhone = it))
        }

        // Message final personnalisé, limité à 80 caractères. Vide = remerciement
        // de la langue choisie.
        OutlinedTextField(
            value = choice.footer,
            onValueChange = { model.saveChoice(choice.copy(footer = it.take(80))) },
            label = { Text("Message du bas (vide = ${ticketWords(choice.lang).thanks})") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
        Spacer(Modifier.height(8.dp))

        // Aperçu, affiché une fois rendu.
        Text("Aperçu", fontWeight = FontWeight.SemiBold)
        // Copying the delegated state into a local val lets the null check smart-cast it.
        val bmp = preview
        if (bmp != null) {
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = "Aperçu du ticket",
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.FillWidth
            )
        }
        Spacer(Modifier.height(8.dp))
        // The test print is disabled while model.printing is true, and its label switches to
        // "Envoi…" during that time.
        Button(
            onClick = { model.printTemplateTest() },
            enabled = !model.printing,
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (model.printing) "Envoi…" else "Imprimer un test") }

        Spacer(Modifier.height(16.dp))
    }
}

// The ticket as it prints, from the sample body; null when it cannot be drawn.
private fun renderTicketPreview(context: Context, choice: TicketChoice, model: AppModel): Bitmap? =
    try { TicketRaster.draw(context, choice, model.sampleBody(), model.template.width) } catch (_: Exception) { null }

@Composable
private fun TicketSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun ProductsPane(model: AppModel) {
    // An empty list shows the message and returns before the LazyColumn is built.
    if (model.products.isEmpty()) { Text("Aucun code produit chargé pour cette boutique."); return }
    LazyColumn {
        // Rows are keyed by product.key, so those keys must be unique within model.products.
        items(items = model.products, key = { it.key }) { product -> ProductItem(product) }
    }
}

@Composable
private fun OrdersPane(model: AppModel) {
    // busy is checked first, so the loading text replaces the "no orders" message while any model
    // work is running.
    if (model.busy) { Text("Chargement des commandes…"); return }
    if (model.orders.isEmpty()) { Text("Aucune commande récente pour cette boutique."); return }
    LazyColumn {
        // Orders have no key, so each row is identified by its position.
        items(items = model.orders) { order -> OrderItem(order) }
    }
}

@Composable
private fun ProductItem(product: Product) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(product.sku, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        Text(formatShopPrice(product.price))
    }
}

@Composable
private fun OrderItem(order: ShopOrder) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        // Blank parts are dropped, e.g. an empty customer with phone "0341234567" shows just the
        // phone.
        Text(listOf(order.customer, order.phone).filter { it.isNotBlank() }.joinToString(" · "), fontWeight = FontWeight.SemiBold)
        Text("${order.sku} · ${order.status}")
    }
}

/**
 * Matching ignores case, e.g. "Connecting" gives "Connexion", an empty state stays empty, and any
 * other text such as "paused" gives "En attente".
 */
private fun frenchState(state: String): String = when (state.lowercase()) {
    "live" -> "En direct"; "connecting" -> "Connexion"; "offline" -> "Hors ligne"; "error" -> "Erreur"
    "ended" -> "Terminé"; "checking" -> "Vérification"; "disabled" -> "Arrêté"; "" -> ""; else -> "En attente"
}

/**
 * "Exception" is matched case-sensitively, while the other two are not, e.g. "unable to reach"
 * counts as technical and "exception" on its own does not.
 */
private fun looksTechnical(text: String): Boolean =
    text.contains("Exception") || text.contains("Unable to", true) || text.contains("Error:", true)

/**
 * From API 31 the two Bluetooth runtime permissions are needed; earlier versions need fine
 * location instead.
 */
private fun bluetoothPerms(): List<String> = if (Build.VERSION.SDK_INT >= 31)
    listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
else listOf(Manifest.permission.ACCESS_FINE_LOCATION)

// Adds each bonded device whose address is not yet listed; stops quietly without Bluetooth permission.
private fun loadBonded(context: Context, devices: MutableList<String>) {
    // Without a Bluetooth service or adapter, the list is left unchanged.
    val adapter = (context.getSystemService(BluetoothManager::class.java)?.adapter) ?: return
    try {
        // A null bonded set is treated as empty.
        for (device in adapter.bondedDevices ?: emptySet()) {
            val line = deviceLine(device)
            // Each listed line ends with its device's address, so matching by suffix skips a
            // device already listed even under another name, e.g. "Imprimante\n00:11:22:33:44:55".
            if (devices.none { it.endsWith(device.address) }) devices.add(line)
        }
    } catch (_: SecurityException) {}
}

/**
 * The name is used when it can be read; otherwise "Imprimante" is used, when the name is null or
 * reading it throws SecurityException, e.g. a nameless device gives "Imprimante\n" followed by its
 * address.
 */
internal fun deviceLine(dev: BluetoothDevice): String =
    (try { dev.name } catch (_: SecurityException) { null } ?: "Imprimante") + "\n" + dev.address
