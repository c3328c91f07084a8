/*
 * Renders a settings screen that keeps none of its settings: each value arrives as a parameter and
 * each change leaves through a callback, so a control changes only when the host passes a new
 * value back. SettingsSection draws bordered cards holding a notifications switch and two radio
 * groups built from ChoiceRow. Below them, an admin row only asks the host to raise the dialog
 * flag. While the host passes showPasscodeDialog as true, AdminPasscodeDialog gathers digits and
 * hands them to onVerifyAdminPasscode, and the error, progress and lockout state return as
 * parameters on later recompositions.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.AdminPanelSettings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.data.local.ReaderTextSize
import com.example.data.local.ThemePreference
import com.example.util.SecurityUtil

/**
 * Notifications, theme, reader text size and the entry to the admin console, which asks for the
 * 14-digit admin passcode first. The view model opens the console itself once the passcode is
 * accepted.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    notificationsEnabled: Boolean,
    themePreference: ThemePreference,
    readerTextSize: ReaderTextSize,
    adminAuthError: String?,
    isVerifyingPin: Boolean,
    lockoutRemainingSeconds: Long,
    showPasscodeDialog: Boolean,
    onShowPasscodeDialogChange: (Boolean) -> Unit,
    onNavigateBack: () -> Unit,
    onToggleNotifications: (Boolean) -> Unit,
    onChangeTheme: (ThemePreference) -> Unit,
    onChangeTextSize: (ReaderTextSize) -> Unit,
    onVerifyAdminPasscode: (String) -> Unit,
    onClearAdminAuthError: () -> Unit
) {
    // The dialog flag lives in the host; leaving this screen (e.g. for the console) closes it.
    val currentOnShowPasscodeDialogChange by rememberUpdatedState(onShowPasscodeDialogChange)
    // Keyed on Unit, so onDispose runs once, when the screen leaves composition. Going through
    // rememberUpdatedState makes it call the latest callback rather than the one captured on first
    // composition.
    DisposableEffect(Unit) {
        onDispose { currentOnShowPasscodeDialogChange(false) }
    }

    // With every inset set to zero, innerPadding covers only the top bar, so this screen adds no
    // room for system bars itself.
    Scaffold(
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = {
            TopAppBar(
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back")
                    }
                },
                title = { Text("Settings", fontWeight = FontWeight.Bold) }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The Column above applies innerPadding before verticalScroll, so scrolling stays
            // below the top bar, and the 16.dp padding after it, so that margin scrolls with the
            // cards.
            SettingsSection("Notifications") {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Weight gives the text the width the Switch leaves, so a long description
                    // wraps instead of pushing the Switch off the row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text("New post alerts", style = MaterialTheme.typography.bodyLarge)
                        Text(
                            "Notify me about new posts in followed channels",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // The Switch is controlled: a tap only reports the new value, and it shows
                    // flipped only once the host passes it back.
                    Switch(checked = notificationsEnabled, onCheckedChange = onToggleNotifications)
                }
            }

            SettingsSection("Theme") {
                // selectableGroup marks the rows as one radio group for accessibility services.
                Column(Modifier.selectableGroup()) {
                    // Rows follow enum declaration order, so a new ThemePreference constant gets a
                    // row automatically. Selection is by equality, so exactly one row is checked.
                    ThemePreference.entries.forEach { option ->
                        ChoiceRow(option.label, selected = option == themePreference) { onChangeTheme(option) }
                    }
                }
            }

            SettingsSection("Reader text size") {
                Column(Modifier.selectableGroup()) {
                    // Works like the theme group, driven by ReaderTextSize.entries and
                    // onChangeTextSize.
                    ReaderTextSize.entries.forEach { option ->
                        ChoiceRow(option.label, selected = option == readerTextSize) { onChangeTextSize(option) }
                    }
                }
            }

            // Styled to match SettingsSection but clickable. The click only requests the dialog,
            // and it appears once the host returns showPasscodeDialog as true.
            Surface(
                onClick = { onShowPasscodeDialogChange(true) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(0.6.dp, MaterialTheme.colorScheme.outlineVariant)
            ) {
                Row(
                    modifier = Modifier.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Both icons are decorative, with no description, so accessibility reads only
                    // the "Admin console" text.
                    Icon(Icons.Rounded.AdminPanelSettings, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                    Text("Admin console", style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                    Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null)
                }
            }
        }
    }

    // AlertDialog draws in its own window, so placing it after the Scaffold does not affect the
    // screen's layout.
    if (showPasscodeDialog) {
        AdminPasscodeDialog(
            authError = adminAuthError,
            isVerifying = isVerifyingPin,
            lockoutRemainingSeconds = lockoutRemainingSeconds,
            onVerify = onVerifyAdminPasscode,
            onClearError = onClearAdminAuthError,
            onDismiss = {
                onShowPasscodeDialogChange(false)
                onClearAdminAuthError()
            }
        )
    }
}

/**
 * Draws a rounded, outlined card with the title in the primary colour and the content below it.
 * The content lambda has no ColumnScope receiver, so children cannot use Column-only modifiers
 * such as weight.
 */
@Composable
private fun SettingsSection(title: String, content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(0.6.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
            content()
        }
    }
}

/**
 * The whole row is the tap target, with Role.RadioButton so accessibility announces it as a radio
 * option.
 */
@Composable
private fun ChoiceRow(label: String, selected: Boolean, onSelect: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onSelect, role = Role.RadioButton)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // A null onClick leaves the click to the row's selectable modifier, so one tap is handled
        // once and the button is not a second focus stop.
        RadioButton(selected = selected, onClick = null)
        Text(label, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * The pin lives in remember inside the dialog, so it is discarded when the dialog leaves
 * composition and each opening starts empty. Any positive lockoutRemainingSeconds counts as locked
 * out, and zero or less does not.
 */
@Composable
private fun AdminPasscodeDialog(
    authError: String?,
    isVerifying: Boolean,
    lockoutRemainingSeconds: Long,
    onVerify: (String) -> Unit,
    onClearError: () -> Unit,
    onDismiss: () -> Unit
) {
    var pin by remember { mutableStateOf("") }
    val isLockedOut = lockoutRemainingSeconds > 0
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Admin console") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Enter the ${SecurityUtil.PIN_LENGTH}-digit admin passcode.",
                    style = MaterialTheme.typography.bodyMedium
                )
                // Edits keep only digits and cut the result to PIN_LENGTH, so pasting "12-34 ab"
                // leaves "1234". Any edit clears a showing error, and onClearError is called only
                // when there is one.
                OutlinedTextField(
                    value = pin,
                    onValueChange = { input ->
                        pin = input.filter { it.isDigit() }.take(SecurityUtil.PIN_LENGTH)
                        if (authError != null) onClearError()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Passcode (${pin.length}/${SecurityUtil.PIN_LENGTH})") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    enabled = !isLockedOut && !isVerifying,
                    isError = authError != null,
                    singleLine = true
                )
                // The lockout message takes precedence: when both a lockout and authError are
                // present, only the countdown shows, though the field still draws in error style
                // from authError.
                if (isLockedOut) {
                    Text(
                        "Locked out. Try again in ${lockoutRemainingSeconds}s",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error
                    )
                } else if (authError != null) {
                    Text(authError, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { onVerify(pin) },
                enabled = SecurityUtil.isValidAdminPinFormat(pin) && !isLockedOut && !isVerifying
            ) {
                // The button above is enabled only when SecurityUtil.isValidAdminPinFormat accepts
                // the pin and there is no lockout or verification in progress, so repeated taps
                // during a check send nothing more. The pin is not cleared after onVerify, so a
                // rejected entry stays in the field for editing.
                if (isVerifying) {
                    // While verifying, a small spinner replaces the label, keeping the button near
                    // its text size.
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Text("Unlock")
                }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
