package com.belmedor.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun SousdeyApp(model: AppModel = viewModel()) {
    // Both this `when` and the one that picks the pane must cover every Screen, so a new screen
    // needs an entry in each.
    val title = when (model.screen) {
        Screen.Login -> "Sousdey Mada"
        Screen.Shops -> tx(model.lang, "Boutiques", "Fivarotana")
        // Before an account is set, Home shows the localized "Lives" label instead.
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
            // Error and notice can both be visible at once, with the error shown above the notice.
            model.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(bottom = 8.dp)) }
            model.notice?.let { Text(it, color = MaterialTheme.colorScheme.secondary, modifier = Modifier.padding(bottom = 8.dp)) }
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
private fun LoginPane(model: AppModel) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        val logoContext = androidx.compose.ui.platform.LocalContext.current
        // Loaded once per composition of this pane; later recompositions reuse the bitmap without
        // decoding it again.
        val logoBitmap = remember { SousdeyLogo.appLogoBitmap(logoContext) }
        // A null bitmap falls back to the text title, so the login screen still shows the app
        // name.
        if (logoBitmap != null) {
            Image(
                bitmap = logoBitmap,
                contentDescription = "Sousdey Mada logo",
                modifier = Modifier.height(80.dp).clip(RoundedCornerShape(18.dp)),
                contentScale = ContentScale.Fit
            )
            Spacer(Modifier.height(12.dp))
        } else {
            Text("Sousdey Mada", style = MaterialTheme.typography.headlineMedium)
        }
        Text(
            "Laisse ton commerce se Sousdey tout seul, on fait le reste.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = model.email,
            onValueChange = { model.email = it },
            label = { Text(tx(model.lang, "Email", "Mailaka")) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(8.dp))
        // The masking only changes how the text is displayed; model.password still holds the plain
        // text.
        OutlinedTextField(
            value = model.password,
            onValueChange = { model.password = it },
            label = { Text(tx(model.lang, "Mot de passe", "Teny miafina")) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = model::login,
            enabled = !model.loading,
            modifier = Modifier.fillMaxWidth()
        ) {
            // The spinner replaces the label while loading, keeping the button the same width.
            if (model.loading) {
                CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
            } else {
                Text(tx(model.lang, "Se connecter", "Hiditra"))
            }
        }
    }
}
