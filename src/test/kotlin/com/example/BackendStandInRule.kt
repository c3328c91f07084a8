/*
 * JUnit rule that prepares each test before it runs. It resets the app's static singletons through
 * reflection and grants the notification permission in Robolectric. It then launches a Node
 * process running stubs/server.js on the host and port of the configured base URL, and destroys
 * that process after the test. start and stop are public, so a test can restart the server
 * mid-test and get one that holds only its startup data.
 */
package com.example

import android.Manifest
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.WorkChatDatabase
import com.example.notifications.WorkChatLiveSyncService
import java.io.File
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Starts a fresh backend stand-in (stubs/server.js) on the address the build points the app at
 * (BuildConfig.SUPABASE_URL), and clears the app's process-wide singletons so each test starts
 * like a new install. Put it before the compose rule (order = 0) so both happen before launch.
 */
class BackendStandInRule(private val withBackend: Boolean = true) : ExternalResource() {
    /**
     * The running server, or null when none was started or it has been stopped; that lets stop run
     * more than once.
     */
    private var process: Process? = null

    override fun before() {
        // Runs first so the app under test rebuilds its repository, database and preferences store
        // from scratch.
        resetAppSingletons()
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        if (withBackend) start()
    }

    /** Starts the stand-in, fresh: it holds only what it starts with. */
    fun start() {
        check(BuildConfig.SUPABASE_URL.isNotBlank()) { "Build with -Dsupabase.url=… (see README)" }
        val address = URI(BuildConfig.SUPABASE_URL)
        val started = ProcessBuilder("node", File("stubs/server.js").absolutePath)
            .redirectErrorStream(true)
            .apply {
                // Host and port come from the same URL the app calls, so the app's requests reach
                // this process.
                environment()["HOST"] = address.host
                environment()["PORT"] = address.port.toString()
                // The server gets the app's key and this class's constants, so tests can
                // authenticate with them.
                environment()["SUPABASE_ANON_KEY"] = BuildConfig.SUPABASE_ANON_KEY
                environment()["ADMIN_PIN"] = ADMIN_PIN
                environment()["WOHCHAT_PASSCODE"] = WOHCHAT_PASSCODE
            }
            .start()
        process = started
        val output = started.inputStream.bufferedReader()
        // Blocks until the server prints its first line; startup fails unless that line contains
        // "listening".
        val ready = output.readLine()
        check(ready?.contains("listening") == true) { "stand-in did not start: $ready" }
        // Drains the rest of the output on a daemon thread, so a full pipe cannot block the server
        // and the thread does not keep the JVM alive.
        thread(isDaemon = true) { output.forEachLine { } }
    }

    override fun after() = stop()

    fun stop() {
        // Waits at most five seconds for the process to exit before forgetting it.
        process?.let { it.destroy(); it.waitFor(5, TimeUnit.SECONDS) }
        process = null
    }

    private fun resetAppSingletons() {
        // Sets a field to null; target is null for a static field and the holder object otherwise.
        fun clear(owner: Class<*>, field: String, target: Any? = null) =
            owner.getDeclaredField(field).apply { isAccessible = true }.set(target, null)
        clear(WorkChatAppGraph::class.java, "repositoryInstance")
        clear(WorkChatDatabase::class.java, "instance")
        // The preferences store is reached through a static delegate field of
        // WorkChatPreferencesKt; the INSTANCE field held inside that delegate object is cleared.
        val delegate = Class.forName("com.example.data.local.WorkChatPreferencesKt")
            .getDeclaredField("wohChatDataStore\$delegate").apply { isAccessible = true }.get(null)
        clear(delegate.javaClass, "INSTANCE", delegate)
        // Resets the service's running flag so a flag left set by an earlier test is not seen.
        WorkChatLiveSyncService::class.java.getDeclaredField("isServiceRunning")
            .apply { isAccessible = true }.setBoolean(null, false)
    }

    /**
     * Credentials the server starts with; tests use them to publish and to pass admin checks.
     */
    companion object {
        const val ADMIN_PIN = "12345678901234"
        const val WOHCHAT_PASSCODE = "official-channel-passcode"
    }
}
