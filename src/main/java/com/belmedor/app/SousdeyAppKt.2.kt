package com.belmedor.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Seller sign-in screen: two text fields, the sign-in button and, after a
// failed attempt, the diagnostic block.
@Composable
private fun LoginPane(model: AppModel) {
    // Kept with remember, so typed text survives recomposition but is lost when this pane leaves
    // the composition.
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
        // Disabled while a request is in flight so a second tap cannot start another login, and
        // until both fields hold non-whitespace text.
        Button({ model.login(user, pass) }, enabled = !model.busy && user.isNotBlank() && pass.isNotBlank(),
            modifier = Modifier.fillMaxWidth()) {
            // While busy the label changes instead of the button disappearing.
            Text(if (model.busy) tx(model.lang, "Connexion…", "Miditra…") else tx(model.lang, "Entrer", "Hiditra"))
        }
        // Shown only while model.error is non-null; the block is handed the whole model rather
        // than the error value.
        model.error?.let { DiagnosticBlock(model) }
    }
}
