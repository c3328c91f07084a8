package com.example.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.DialogProperties
import com.example.util.LinkExtractor

/**
 * Blocks the app until it is updated: back and outside taps do not close it, and its only button
 * opens the update link (the official download page when no link is configured).
 */
@Composable
fun ForceUpdateBlockingDialog(requiredVersionCode: Int, updateUrl: String) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        icon = { Icon(Icons.Rounded.SystemUpdate, contentDescription = null) },
        title = { Text("Update required") },
        text = {
            Text("This version of WohChat is no longer supported. Install version $requiredVersionCode or newer to continue.")
        },
        confirmButton = {
            Button(onClick = {
                LinkExtractor.openInExternalBrowser(
                    context,
                    updateUrl.ifBlank { LinkExtractor.OFFICIAL_DOWNLOAD_URL }
                )
            }) {
                Text("Update now")
            }
        }
    )
}
