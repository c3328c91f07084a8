/*
 * Hosts the app's Compose UI and turns launch intents into a channel to open. On create it
 * prepares the notification channel, reads the launch intent, schedules periodic sync, and while
 * resumed starts or stops the live sync service as the notification settings change. The two
 * launch-target fields are Compose state: handleLaunchIntent sets them, the nav host reads them,
 * and its callbacks reset them to null once handled.
 */
package com.example

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.data.local.ThemePreference
import com.example.data.model.ChannelEntity
import com.example.notifications.WorkChatLiveSyncService
import com.example.notifications.WorkChatNotificationHelper
import com.example.notifications.WorkChatSyncJobService
import com.example.ui.WorkChatNavHost
import com.example.ui.WorkChatViewModel
import com.example.ui.theme.WorkChatTheme
import com.example.util.LinkExtractor
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Held in Compose state so a value set from onNewIntent recomposes the nav host with the new
     * target.
     */
    private var openChannelIdOnLaunch by mutableStateOf<String?>(null)
    private var openChannelHandleOnLaunch by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val notificationHelper = WorkChatNotificationHelper(applicationContext)
        notificationHelper.ensureNotificationChannel()
        // Runs before setContent so the first composition already sees any launch target.
        handleLaunchIntent(intent)
        val repository = WorkChatAppGraph.getRepository(applicationContext)
        // Any exception from scheduling is swallowed, so startup goes on without periodic sync.
        runCatching { WorkChatSyncJobService.schedulePeriodic(applicationContext) }
        lifecycleScope.launch {
            // Collection stops when the activity leaves RESUMED and restarts on each resume.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                combine(
                    repository.notificationsEnabled,
                    repository.channelMuted,
                ) { notifyEnabled, muted -> notifyEnabled && !muted }
                    .collect { allowNotif ->
                        if (allowNotif && notificationHelper.hasNotificationPermission()) {
                            // The service starts only when both settings allow it and permission
                            // is granted. If notifications are allowed but permission is missing,
                            // the service is neither started nor stopped.
                            WorkChatLiveSyncService.startFromForeground(applicationContext)
                        } else if (!allowNotif) {
                            WorkChatLiveSyncService.stop(applicationContext)
                        }
                    }
            }
        }
        setContent {
            // Scoped to the activity, so the same view model, built from the shared repository,
            // survives configuration changes.
            val vm: WorkChatViewModel = viewModel(factory = WorkChatViewModel.Factory(repository))

            val themePref by vm.themePreference.collectAsStateWithLifecycle()
            val isDark = when (themePref) {
                ThemePreference.SYSTEM -> isSystemInDarkTheme()
                ThemePreference.LIGHT -> false
                ThemePreference.DARK -> true
            }

            WorkChatTheme(darkTheme = isDark) {
                WorkChatNavHost(
                    viewModel = vm,
                    openChannelIdOnLaunch = openChannelIdOnLaunch,
                    onChannelLaunchHandled = { openChannelIdOnLaunch = null },
                    openChannelHandleOnLaunch = openChannelHandleOnLaunch,
                    onChannelHandleLaunchHandled = { openChannelHandleOnLaunch = null },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one rather than the
        // original launch.
        setIntent(intent)
        handleLaunchIntent(intent)
    }

    /**
     * A non-blank deep-link handle wins and sets only the handle. Otherwise a notification intent
     * picks a channel id, and a blank EXTRA_CHANNEL_ID with EXTRA_OPEN_STREAM true gives
     * DEFAULT_CHANNEL_ID. With neither, both fields keep their earlier values.
     */
    private fun handleLaunchIntent(intent: Intent?) {
        // A deep link takes precedence over notification extras.
        val deepLinkChannel = LinkExtractor.extractChannelHandleFromUri(intent?.dataString)
        if (deepLinkChannel.isNullOrBlank().not()) {
            openChannelHandleOnLaunch = deepLinkChannel
            return
        }
        val openFromNotification = intent?.getBooleanExtra(WorkChatNotificationHelper.EXTRA_OPEN_STREAM, false) == true
        val notificationChannelId = intent?.getStringExtra(WorkChatNotificationHelper.EXTRA_CHANNEL_ID)
        if (openFromNotification || notificationChannelId.isNullOrBlank().not()) {
            openChannelIdOnLaunch = notificationChannelId?.ifBlank { null } ?: ChannelEntity.DEFAULT_CHANNEL_ID
        }
    }
}
