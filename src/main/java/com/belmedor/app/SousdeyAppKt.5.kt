package com.belmedor.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// TikTok live pane: account field, follow button, status lines,
// auto-print switch and the incoming comment feed.
@Composable
private fun TikTokPane(model: AppModel) {
    Column {
        OutlinedTextField(
            value = model.ttUser,
            onValueChange = { model.ttUser = it },
            label = { Text("Compte TikTok") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        // Disabled while busy so a second follow cannot start during a connection.
        Button(
            onClick = { model.followTikTok() },
            enabled = !model.busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (model.busy) "Connexion…" else "Suivre ce live") }

        // A title is never shown on its own; the line needs a non-blank state first.
        if (model.ttState.isNotBlank()) {
            // Blank parts are dropped so no stray separator appears: a state with no title shows
            // only the French state, and both give "state · title".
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
            // Weight pushes the switch to the row's end.
            Text("Impression auto", modifier = Modifier.weight(1f))
            Switch(checked = model.autoPrint, onCheckedChange = { model.autoPrint = it })
        }
        Text(
            "Les nouveaux commentaires avec un code ou un téléphone sont imprimés ici, sans RawBT.",
            style = MaterialTheme.typography.bodySmall,
        )
        // The stop control exists only while a print is running.
        if (model.printing) {
            OutlinedButton(
                onClick = { model.stopPrint() },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Arrêter l'impression") }
        }

        LazyColumn {
            // Keys must be unique per comment, because LazyColumn rejects duplicate keys. Keying
            // by id keeps each row attached to its comment as new ones arrive.
            items(model.ttComments, key = { it.id }) { comment ->
                TtCommentRow(comment, model)
            }
        }
        if (model.ttComments.isEmpty()) Text("En attente des commentaires TikTok…")
    }
}
