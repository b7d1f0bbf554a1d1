/*
 * Shows a row of two buttons that open the privacy policy and data deletion web pages through the
 * composition's URI handler.
 */
package com.brivarex.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalUriHandler

@Composable
fun PrivacyLinks() {
    val uri = LocalUriHandler.current
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Each click calls the handler captured above, so where the link opens depends on the
        // handler the surrounding UI provides.
        TextButton(
            onClick = { uri.openUri("https://player.example/privacy") },
        ) { Text("Política de privacidad") }
        TextButton(
            onClick = { uri.openUri("https://player.example/data-deletion") },
        ) { Text("Eliminación de datos") }
    }
}
