/*
 * Keeps a realtime connection alive as a foreground service while the app is in the background.
 * startFromForeground checks a shared running flag, notification permission and backend
 * configuration before asking the system to start the service. onCreate then makes one connect
 * attempt, watches the notification and mute settings, and registers a network callback that
 * reconnects whenever an internet-capable network appears. onStartCommand must promote the service
 * to the foreground first and stops it if that fails or the backend is not configured. onDestroy
 * and stop clear the flag, and onDestroy also unregisters the callback and cancels all coroutines.
 */
package com.example.notifications

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.example.WorkChatAppGraph
import com.example.data.repository.WorkChatRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Foreground service — keeps the **realtime** connection alive while the app is in background.
 *
 * - **Start:** [startFromForeground].
 * - **Stop:** [stop], or when notifications are disabled, the channel is muted or the backend
 *   is no longer configured.
 * - **Reconnect:** when the device network comes back (and on OS START_STICKY).
 */
class WorkChatLiveSyncService : Service() {
    /**
     * SupervisorJob keeps one failed child from cancelling the others; every connect and observe
     * coroutine runs here on IO and ends when onDestroy cancels the scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * This field and connectivityManager are kept so onDestroy can unregister the same callback
     * with the same manager.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var connectivityManager: ConnectivityManager? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Set here as well as checked in startFromForeground, so a service recreated after
        // START_STICKY also blocks a duplicate start request.
        isServiceRunning = true
        val repository = WorkChatAppGraph.getRepository(applicationContext)
        // One connect attempt when the service is created.
        serviceScope.launch {
            runCatching { repository.ensureRealtimeConnected() }
        }
        // Stop when notifications are disabled, the channel is muted or the backend disappears.
        serviceScope.launch {
            // combine emits once both flows have a value and again on every change of either; for
            // example enabled=true and muted=true gives false and stops the service. The
            // configuration check is re-run on each emission.
            combine(
                repository.notificationsEnabled,
                repository.channelMuted,
            ) { enabled, muted ->
                enabled && !muted
            }.collect { shouldStayActive ->
                if (!shouldStayActive || !repository.isSupabaseConfigured()) {
                    // stopSelf leads to onDestroy, which clears the flag and cancels this
                    // collector.
                    runCatching { stopSelf() }
                }
            }
        }
        registerNetworkObserver(repository)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val started = runCatching {
            val helper = WorkChatNotificationHelper(applicationContext)
            val notification = helper.buildLiveSyncServiceNotification()
            // From API 34 the remote-messaging foreground type is passed; on older versions 0 is
            // given.
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
            } else {
                0
            }
            // Any exception here, such as the system refusing a foreground start, is caught and
            // makes started false.
            ServiceCompat.startForeground(this, WorkChatNotificationHelper.LIVE_SYNC_NOTIFICATION_ID, notification, type)
            true
        }.getOrDefault(false)
        // If the foreground call did not succeed, the service stops and returns START_NOT_STICKY
        // so the system does not recreate it.
        if (!started) {
            isServiceRunning = false
            runCatching { stopSelf() }
            return START_NOT_STICKY
        }
        val repository = WorkChatAppGraph.getRepository(applicationContext)
        if (!repository.isSupabaseConfigured()) {
            isServiceRunning = false
            runCatching { stopSelf() }
            return START_NOT_STICKY
        }
        // Each start command adds another connect attempt on top of the one from onCreate, so
        // ensureRealtimeConnected can run more than once.
        serviceScope.launch {
            runCatching { repository.ensureRealtimeConnected() }
        }
        // START_STICKY: if the OS kills the service it is recreated, which runs onCreate again.
        return START_STICKY
    }

    private fun registerNetworkObserver(repository: WorkChatRepository) {
        // If no ConnectivityManager is returned, no observer is registered and network recovery
        // triggers no reconnect.
        val cm = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        connectivityManager = cm
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            // The callback only launches work in the service scope, so the connect attempt does
            // not block the callback thread.
            override fun onAvailable(network: Network) {
                serviceScope.launch {
                    runCatching { repository.ensureRealtimeConnected() }
                }
            }
        }
        networkCallback = callback
        // A failed registration is swallowed while networkCallback stays set, which is why the
        // unregister in onDestroy is also wrapped.
        runCatching { cm.registerNetworkCallback(request, callback) }
    }

    override fun onDestroy() {
        isServiceRunning = false
        networkCallback?.let { callback ->
            runCatching { connectivityManager?.unregisterNetworkCallback(callback) }
        }
        networkCallback = null
        connectivityManager = null
        // Cancelling the scope stops the settings collector and any pending connect attempts.
        serviceScope.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * Volatile so a write from the service lifecycle is visible to callers of
         * startFromForeground and stop on other threads.
         */
        @Volatile
        private var isServiceRunning = false

        /** Starts the service unless it is running, permission is missing or the backend isn't configured. */
        fun startFromForeground(context: Context) {
            // The flag only tracks this process; it is false after onDestroy, stop or a failed
            // start.
            if (isServiceRunning) return
            val helper = WorkChatNotificationHelper(context)
            if (!helper.hasNotificationPermission()) return
            val repo = WorkChatAppGraph.getRepository(context)
            if (!repo.isSupabaseConfigured()) return
            runCatching {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, WorkChatLiveSyncService::class.java),
                )
            }
        }

        /**
         * The flag is cleared at once, so a following startFromForeground is not skipped while the
         * service is still shutting down.
         */
        fun stop(context: Context) {
            isServiceRunning = false
            runCatching {
                context.stopService(Intent(context, WorkChatLiveSyncService::class.java))
            }
        }
    }
}
