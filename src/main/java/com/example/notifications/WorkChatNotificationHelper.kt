/*
 * Builds and posts the app's system notifications: one high-importance channel for new-post alerts
 * and one quiet channel for the ongoing live-sync service notification. Posting paths call
 * ensureNotificationChannel first, so the channels exist before any builder targets them. A new
 * post becomes a notification whose id is derived from the post id; cancelPostNotification
 * recomputes the same id to remove it. Tapping a notification opens MainActivity through a shared
 * PendingIntent factory that may carry the channel id. The round large icon is decoded once,
 * cropped to a circle and cached in a process-wide field shared by every helper instance.
 */
package com.example.notifications

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.example.MainActivity
import com.example.R
import com.example.data.model.ChannelEntity
import com.example.data.model.PostEntity
import com.example.util.LinkExtractor
import com.example.util.MessageFormatter

/**
 * Each public method reads only the constructor context and the shared icon cache, so any number
 * of helpers can be created.
 */
class WorkChatNotificationHelper(private val context: Context) {

    companion object {
        const val CHANNEL_ID_POSTS = "wohchat_the_hidden_posts"
        const val CHANNEL_NAME_POSTS = "WohChat Updates"
        const val CHANNEL_DESC_POSTS = "Instant popup notifications when new posts arrive in followed channels"

        const val CHANNEL_ID_LIVE_SYNC = "wohchat_live_connection"
        const val CHANNEL_NAME_LIVE_SYNC = "Live Channel Connection"
        const val CHANNEL_DESC_LIVE_SYNC = "Keeps WohChat connected for instant channel alerts"

        const val LIVE_SYNC_NOTIFICATION_ID = 1002
        const val EXTRA_OPEN_STREAM = "extra_open_stream"
        const val EXTRA_CHANNEL_ID = "extra_channel_id"
        private const val GROUP_KEY_WOHCHAT = "com.ovara.um.wohchat.CHANNEL_UPDATES"

        @Volatile
        private var cachedBrandIcon: Bitmap? = null
    }

    /**
     * Safe to call repeatedly: re-creating a channel with an existing id does not reset
     * importance, sound or vibration the user has changed. Any failure is swallowed by
     * runCatching, and nothing happens below API 26.
     */
    fun ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            runCatching {
                val manager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                val postsChannel = NotificationChannel(
                    CHANNEL_ID_POSTS,
                    CHANNEL_NAME_POSTS,
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = CHANNEL_DESC_POSTS
                    enableLights(true)
                    lightColor = Color.rgb(29, 78, 216)
                    enableVibration(true)
                    // Vibration pattern in milliseconds: wait 0, vibrate 180, pause 90, vibrate
                    // 180.
                    vibrationPattern = longArrayOf(0, 180, 90, 180)
                    setShowBadge(true)
                    lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
                }
                manager.createNotificationChannel(postsChannel)

                val liveSyncChannel = NotificationChannel(
                    CHANNEL_ID_LIVE_SYNC,
                    CHANNEL_NAME_LIVE_SYNC,
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = CHANNEL_DESC_LIVE_SYNC
                    setShowBadge(false)
                    enableLights(false)
                    enableVibration(false)
                    // A null sound keeps the ongoing service notification fully silent on this
                    // channel.
                    setSound(null, null)
                }

                manager.createNotificationChannel(liveSyncChannel)
            }
        }
    }

    fun hasNotificationPermission(): Boolean {
        // Below API 33 notifications need no runtime permission, so the check passes without
        // consulting the package manager.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
    }

    fun buildLiveSyncServiceNotification(): Notification {
        // The foreground-service notification must target an existing channel on API 26+, so the
        // channel is ensured before building.
        ensureNotificationChannel()
        // Request code 1002 with no channel id: tapping just opens the stream, without selecting a
        // channel.
        val openIntent = createOpenStreamPendingIntent(LIVE_SYNC_NOTIFICATION_ID, null)
        return NotificationCompat.Builder(context, CHANNEL_ID_LIVE_SYNC)
            .setSmallIcon(R.drawable.ic_notification_workchat)
            .setColor(Color.rgb(29, 78, 216))
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText("Connected for instant channel updates")
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setContentIntent(openIntent)
            .build()
    }

    /**
     * Each check returns before any notification work is done: global switch off, channel muted,
     * or permission missing means nothing is posted.
     */
    fun notifyNewPost(
        post: PostEntity,
        channel: ChannelEntity? = null,
        globalNotificationsEnabled: Boolean,
        isMuted: Boolean,
    ) {
        if (!globalNotificationsEnabled || isMuted) return
        if (!hasNotificationPermission()) return

        ensureNotificationChannel()

        // Avoid id 0 and the live sync notification id
        val notificationId = post.id.hashCode()
            .takeIf { it != 0 && it != LIVE_SYNC_NOTIFICATION_ID } ?: 2001

        // The channel entity's id wins over the post's own channelId when both exist.
        val channelId = channel?.id ?: post.channelId
        val openIntent = createOpenStreamPendingIntent(notificationId, channelId)

        // If the formatter yields only whitespace, the trimmed raw message is shown instead.
        val readableMessage = MessageFormatter.toPlainReadableText(post.message).ifBlank {
            post.message.trim()
        }
        // Collapsed text shows only the first non-empty trimmed line, e.g. "\n  Hello\nWorld"
        // gives "Hello"; if every line is blank the whole message is used.
        val previewLine = readableMessage.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() }
            ?: readableMessage

        val channelLabel = channel?.name ?: context.getString(R.string.channel_name_hidden)
        val senderLabel = channel?.let { "@${it.username}" } ?: "WohChat Channel"

        // DEFAULT_ALL with setOnlyAlertOnce(false) makes every post sound and vibrate, even when
        // it replaces an existing notification with the same id.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID_POSTS)
            .setSmallIcon(R.drawable.ic_notification_workchat)
            .setLargeIcon(getOrLoadBrandIcon())
            .setColor(Color.rgb(29, 78, 216))
            .setColorized(false)
            .setContentTitle(channelLabel)
            .setSubText(senderLabel)
            .setContentText(previewLine)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .setBigContentTitle(channelLabel)
                    .bigText(readableMessage)
                    .setSummaryText(senderLabel),
            )
            .setWhen(post.createdAt.takeIf { it > 0 } ?: System.currentTimeMillis())
            .setShowWhen(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setOnlyAlertOnce(false)
            .setGroup(GROUP_KEY_WOHCHAT)
            .setAutoCancel(true)
            .setContentIntent(openIntent)
            .addAction(
                R.drawable.ic_notification_workchat,
                context.getString(R.string.notif_action_open_channel),
                openIntent,
            )

        // Only the first extracted link is considered; if the normalizer returns null, no link
        // action is added.
        val firstLink = LinkExtractor.extractLinks(post.message).firstOrNull()?.openUrl
            ?.let(LinkExtractor::normalizeSafeHttpUrl)
        if (firstLink != null) {
            // Request code is offset by 31 so the link intent does not share its slot with the
            // open-stream intent built for the same notification id.
            val openLinkIntent = PendingIntent.getActivity(
                context,
                notificationId + 31,
                Intent(Intent.ACTION_VIEW, Uri.parse(firstLink)).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                },
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            builder.addAction(
                R.drawable.ic_notification_workchat,
                context.getString(R.string.notif_action_open_link),
                openLinkIntent,
            )
        }

        // Catching SecurityException stops a permission revoked after the earlier check from
        // crashing the caller.
        try {
            NotificationManagerCompat.from(context).notify(notificationId, builder.build())
        } catch (e: SecurityException) {
            // Permission revoked between the check and the post
        }
    }

    /**
     * Must derive the id exactly as notifyNewPost does, including the 2001 fallback when the hash
     * is 0 or 1002; otherwise a different notification would be cancelled.
     */
    fun cancelPostNotification(postId: String) {
        val notificationId = postId.hashCode()
            .takeIf { it != 0 && it != LIVE_SYNC_NOTIFICATION_ID } ?: 2001
        runCatching {
            NotificationManagerCompat.from(context).cancel(notificationId)
        }
    }

    /**
     * Request code and target component identify the PendingIntent. FLAG_UPDATE_CURRENT replaces
     * the extras of an existing match, so a later post with the same code carries its own channel
     * id.
     */
    private fun createOpenStreamPendingIntent(
        requestCode: Int,
        channelId: String?,
    ): PendingIntent {
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and delivers the extras to it
        // instead of stacking a new copy.
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra(EXTRA_OPEN_STREAM, true)
            // A null or blank channel id adds no extra, so the receiver sees only the open-stream
            // flag.
            channelId?.takeIf { it.isNotBlank() }?.let { putExtra(EXTRA_CHANNEL_ID, it) }
        }

        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * A cached bitmap that has been recycled is reloaded. A failed load is not cached, so the next
     * call retries.
     */
    private fun getOrLoadBrandIcon(): Bitmap? {
        val cached = cachedBrandIcon
        if (cached != null && !cached.isRecycled) return cached
        val loaded = loadCircularBrandIcon()
        if (loaded != null) {
            cachedBrandIcon = loaded
        }
        return loaded
    }

    /**
     * Any decode or drawing failure becomes null through getOrNull, and the notification is then
     * posted without a large icon.
     */
    private fun loadCircularBrandIcon(): Bitmap? {
        return runCatching {
            val sizePx = 128

            val decodeBounds = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            // This first pass only fills outWidth and outHeight; no pixel memory is allocated.
            BitmapFactory.decodeResource(context.resources, R.drawable.wohchat_logo, decodeBounds)
            // Halve while both dimensions stay above twice the target size
            var sampleSize = 1
            // Doubles the sample size while both sides stay above 256: a 1024x1024 logo goes 1 to
            // 2 to 4 (256 is not above 256) and decodes at about 256x256 before scaling.
            while (decodeBounds.outWidth / sampleSize > sizePx * 2 &&
                decodeBounds.outHeight / sampleSize > sizePx * 2
            ) {
                sampleSize *= 2
            }

            val decodeOptions = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
            }
            val source = BitmapFactory.decodeResource(
                context.resources,
                R.drawable.wohchat_logo,
                decodeOptions,
            ) ?: return@runCatching null

            val scaled = Bitmap.createScaledBitmap(source, sizePx, sizePx, true)
            // createScaledBitmap can return the source itself when it is already 128x128, so the
            // source is recycled only when a new bitmap came back.
            if (scaled != source) source.recycle()

            val output = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            val rect = Rect(0, 0, sizePx, sizePx)
            val radius = sizePx / 2f

            // The opaque circle acts as a mask. With SRC_IN, the logo keeps its pixels only where
            // the circle was drawn, leaving the corners transparent.
            canvas.drawCircle(radius, radius, radius, paint)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(scaled, rect, rect, paint)
            scaled.recycle()

            val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 4f
                color = Color.rgb(29, 78, 216)
            }
            // A 4px stroke centred on radius 62 spans 60 to 64, so the border's outer edge meets
            // the bitmap edge without clipping.
            canvas.drawCircle(radius, radius, radius - 2f, borderPaint)

            output
        }.getOrNull()
    }
}
