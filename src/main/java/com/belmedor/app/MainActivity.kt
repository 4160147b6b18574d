/*
 * Hosts the Compose UI, wrapping SousdeyApp in a Material 3 light theme whose listed colour roles
 * replace the defaults.
 */
package com.belmedor.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContent {
      // Roles not passed here keep the lightColorScheme default values.
      MaterialTheme(colorScheme = lightColorScheme(
        primary = Color(0xFFB6002F),
        onPrimary = Color.White,
        primaryContainer = Color(0xFFFFDADD),
        background = Color(0xFFFCF7F4),
        surface = Color(0xFFF3ECE7),
        onSurface = Color(0xFF1A0710),
        onSurfaceVariant = Color(0xFF653941),
        outline = Color(0xFFA8747C),
      )) {
        SousdeyApp()
      }
    }
  }
}
