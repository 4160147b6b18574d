package com.belmedor.app

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** App diagnostic block + copy button. */
@Composable
private fun DiagnosticBlock(model: AppModel) {
    // Read here because composition locals can only be read during composition, not inside the
    // onClick lambda.
    val context = LocalContext.current
    // Computed once per recomposition, so the button copies exactly the text shown above it.
    val text = model.diagnostic()

    Text("Diagnostic", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
    Text(text, style = MaterialTheme.typography.bodySmall)
    TextButton(onClick = {
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("Sousdey", text))
        model.setNotice("Diagnostic copié.")
    }) { Text("Copier le diagnostic") }
}
