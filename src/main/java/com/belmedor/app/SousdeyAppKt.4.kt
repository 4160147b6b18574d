package com.belmedor.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun LivePane(model: AppModel) {
    Column {
        Text(
            model.liveTitle,
            fontWeight = FontWeight.Bold,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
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
        if (model.printing) {
            // The stop button is shown only while printing.
            OutlinedButton(onClick = { model.stopPrint() }, modifier = Modifier.fillMaxWidth()) {
                Text("Arrêter l'impression")
            }
        }
        LazyColumn {
            // Rows are keyed by comment id, so selection and scroll position follow each comment
            // when the list changes; a repeated id makes LazyColumn throw.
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
                                // The highlight comes before padding, so it also fills the padded
                                // area.
                                Modifier.background(
                                    MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f),
                                )
                            } else {
                                // A bare Modifier leaves the chain unchanged for unselected rows.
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
                        Text(
                            comment.badgeText,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Text(comment.text, maxLines = 2)
                    }
                }
            }
        }
        // The placeholder appears only while the list is empty, below the list.
        if (model.comments.isEmpty()) {
            Text("En attente des commentaires…")
        }
    }
}
