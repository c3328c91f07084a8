package com.example.data.repository

import com.example.data.local.LockoutState
import com.example.data.local.ReaderTextSize
import com.example.data.local.ThemePreference
import com.example.data.local.WorkChatDao
import com.example.data.local.WorkChatPreferences
import com.example.data.model.AppConfigState
import com.example.data.model.ChannelEntity
import com.example.data.model.PostEntity
import com.example.data.remote.SupabaseRealtimeClient
import com.example.data.remote.SupabaseRestClient
import com.example.notifications.WorkChatNotificationHelper
import com.example.util.LinkExtractor
import com.example.util.SecurityUtil
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Repository for the app's local and remote work chat data: observing channels,
// posts and settings, keeping the realtime connection alive, and applying realtime
// post inserts and deletes to the local database and notifications.
class LocalAndSupabaseWorkChatRepository(
    private val dao: WorkChatDao,
    private val preferences: WorkChatPreferences,
    internal val supabaseClient: SupabaseRestClient,
    private val notificationHelper: WorkChatNotificationHelper,
) : WorkChatRepository {

    /**
     * Serializes initializeAndSync and syncSingleChannel so two syncs never compute new posts from
     * the same local state at once. A kotlinx Mutex is not reentrant, so neither method may be
     * called from code that already holds this lock.
     */
    private val syncMutex = Mutex()
    /**
     * Inserts and deletes that the realtime client receives are routed to handleRealtimePostInsert
     * and handleRealtimePostDelete below.
     */
    private val realtimeClient = SupabaseRealtimeClient(
        supabaseClient,
        onInsert = { remotePost -> handleRealtimePostInsert(remotePost) },
        onDelete = { deletedPostId -> handleRealtimePostDelete(deletedPostId) },
    )

    /**
     * The settings flows pass straight through from preferences, with no caching or mapping in the
     * repository.
     */
    override val notificationsEnabled: Flow<Boolean> = preferences.notificationsEnabled
    override val channelMuted: Flow<Boolean> = preferences.channelMuted
    override val themePreference: Flow<ThemePreference> = preferences.themePreference
    override val readerTextSize: Flow<ReaderTextSize> = preferences.readerTextSize
    override val lockoutState: Flow<LockoutState> = preferences.lockoutState

    override fun isSupabaseConfigured(): Boolean = supabaseClient.isConfigured()

    override fun observeChannels(): Flow<List<ChannelEntity>> = dao.observeAllChannels()

    override fun observeChannel(channelId: String): Flow<ChannelEntity?> = dao.observeChannel(channelId)

    override fun observePosts(): Flow<List<PostEntity>> = dao.observeAllPosts()

    override fun observePostsForChannel(channelId: String): Flow<List<PostEntity>> {
        return dao.observePostsForChannel(channelId)
    }

    /**
     * The cached config, with isSupabaseConfigured read from the client on every emission.
     */
    override fun observeAppConfig(): Flow<AppConfigState> = ObserveAppConfigFlow(preferences.cachedConfig, this)

    /**
     * Does nothing when the client has no configuration, so callers can invoke it without checking
     * isSupabaseConfigured first.
     */
    override fun ensureRealtimeConnected() {
        if (!supabaseClient.isConfigured()) return
        realtimeClient.ensureConnected()
    }

    // Stores a realtime post only for followed channels and when it is not already known locally.
    private suspend fun handleRealtimePostInsert(remotePost: PostEntity) {
        // A post for a channel with no local row is dropped, because the channel lookup uses the
        // full local snapshot.
        val channel = dao.getAllChannelsSnapshot().firstOrNull { it.id == remotePost.channelId } ?: return
        if (!channel.isFollowed) return
        // Skips posts already stored by a sync or a local publish, so the same post is never
        // inserted or notified twice.
        val existingIds = dao.getPostIdsForChannel(remotePost.channelId).toHashSet()
        if (existingIds.contains(remotePost.id)) return
        dao.insertPost(remotePost)
        // Both global settings are read once from their flows at the moment the post arrives.
        val globalAlerts = preferences.notificationsEnabled.first()
        val globalMuted = preferences.channelMuted.first()
        // A notification is raised only when global alerts are on, the global mute is off and the
        // channel itself is not muted. Because of this check, the helper always receives true for
        // alerts and false for muted here.
        if (globalAlerts && !globalMuted && !channel.isMuted) {
            notificationHelper.notifyNewPost(remotePost, channel, globalAlerts, false)
        }
    }

    /**
     * Deletes the local row and clears any notification shown for it, without checking which
     * channel the post belonged to.
     */
    private suspend fun handleRealtimePostDelete(deletedPostId: String) {
        dao.deletePostById(deletedPostId)
        notificationHelper.cancelPostNotification(deletedPostId)
    }

    /*
     * Startup sync: resets fresh installs, seeds the default channel, pulls remote config,
     * channels and posts, stores new posts locally and raises notifications for them.
     * Failures of the local setup are thrown; failures of the remote sync are returned
     * as a failed Result.
     */
    override suspend fun initializeAndSync(notifyOnNewRemotePosts: Boolean): Result<Int> = syncMutex.withLock {
        // Local setup runs outside runCatching, so an exception here escapes the call instead of
        // becoming a failed Result.
        preferences.ensureFreshStartReset()
        if (dao.getAllChannelsSnapshot().isEmpty()) {
            dao.syncRemoteChannels(listOf(ChannelEntity.defaultPrimary()))
        }
        // Without a client configuration the sync ends here with zero new posts, and the realtime
        // connection is never opened.
        if (!supabaseClient.isConfigured()) return@withLock Result.success(0)
        realtimeClient.ensureConnected()
        runCatching {
            // Read before markInitialSyncSeeded runs further down, so the first sync after a reset
            // sees false here.
            val initialSyncSeeded = preferences.isInitialSyncSeeded()
            // Counted before any insert, so it reflects only posts that existed before this sync.
            val hadLocalData = dao.getPostCount() > 0
            val installId = preferences.getOrCreateInstallId()
            // The follower increment is sent only once per install. If it fails, getOrNull gives
            // null, the install is not marked as registered, and the next sync tries again.
            val registeredFollowerTotal = if (!preferences.isFollowerRegistered()) {
                supabaseClient.incrementFollowerCount(installId).getOrNull()
                    ?.also { preferences.markFollowerRegistered(it) }
            } else null
            val cached = preferences.cachedConfig.first()
            // Starts from the cached count, so a failed config fetch leaves the previous total in
            // place.
            var followerTotal = cached.followerCount

            supabaseClient.fetchAppConfig().onSuccess { config ->
                followerTotal = registeredFollowerTotal ?: config.followerCount
                preferences.saveAppConfig(config.minVersionCode, config.updateUrl, followerTotal)
            }

            // If the channel fetch fails, local channels stay unchanged and the sync goes on with
            // them.
            supabaseClient.fetchChannels(followerTotal).onSuccess { result ->
                dao.syncRemoteChannels(result.channels, !result.hasAvatarColumn)
            }

            // Read after the channel sync, so remote changes to channels are already applied
            // before the followed set is taken.
            val followedIds = dao.getFollowedChannelIds()
            // The seeded flag is set even when nothing is followed, so later syncs can notify
            // about new posts.
            if (!initialSyncSeeded) {
                preferences.markInitialSyncSeeded()
            }
            if (followedIds.isEmpty()) return@runCatching 0
            // Only posts newer than the latest local timestamp of the followed channels are
            // requested.
            val after = dao.getLatestPostTimestampForChannels(followedIds)
            // getOrThrow turns a failed post fetch into a failed Result for the whole sync,
            // through runCatching.
            val posts = supabaseClient.fetchPostsAfter(after, followedIds).getOrThrow()
            // Deletions are reconciled before the empty check, so posts removed remotely are
            // dropped even when no new posts arrived.
            reconcileDeletedPostsForChannels(followedIds)
            if (posts.isEmpty()) return@runCatching 0
            val existingIds = dao.getPostIdsForChannels(followedIds).toHashSet()
            // Filters out posts already stored locally, which can happen when realtime inserts
            // land before this sync.
            val newPosts = posts.filter { it.id !in existingIds }
            if (newPosts.isEmpty()) return@runCatching 0
            dao.insertPosts(newPosts)

            // Notifications are skipped on a fresh install's first sync, when the seeded flag was
            // unset and no posts existed locally, so older posts are not announced. Both
            // conditions must fail to suppress them.
            val shouldNotify = notifyOnNewRemotePosts && (initialSyncSeeded || hadLocalData)
            if (shouldNotify) {
                val notifEnabled = preferences.notificationsEnabled.first()
                val mutedGlobal  = preferences.channelMuted.first()
                val channelsById = dao.getAllChannelsSnapshot().associateBy { it.id }
                // Posts whose channel is unknown, unfollowed or muted, or that arrive while the
                // global mute is on, are dropped here. The notifications-enabled flag is not
                // filtered; it is passed on to the helper.
                val notifiable = newPosts.filter { post ->
                    val ch = channelsById[post.channelId]
                    ch != null && ch.isFollowed && !ch.isMuted && !mutedGlobal
                }
                // More than three new posts collapse into a single notification for the latest one
                val postsToNotify = if (notifiable.size <= 3) notifiable else listOf(notifiable.last())
                postsToNotify.forEach { post ->
                    val channel = channelsById[post.channelId]
                    // Because the filter above already excludes every muted case, this is false
                    // for each post that reaches the helper.
                    val muted = mutedGlobal || (channel?.isMuted ?: false)
                    notificationHelper.notifyNewPost(post, channel, notifEnabled, muted)
                }
            }
            // The count covers every inserted post, including those that raised no notification.
            newPosts.size
        }
    }

    override suspend fun syncSingleChannel(channelId: String): Result<Int> {
        syncMutex.withLock {
            // A return inside withLock exits the whole function and releases the lock.
            if (!supabaseClient.isConfigured()) return Result.success(0)
            return try {
                // The fetch is incremental: only posts newer than the channel's latest stored
                // timestamp are requested.
                val latest = dao.getLatestPostTimestampForChannel(channelId)
                val fetched = supabaseClient.fetchPostsAfter(latest, listOf(channelId)).getOrThrow()
                reconcileDeletedPostsForChannels(listOf(channelId))

                var insertedCount = 0
                if (fetched.isNotEmpty()) {
                    // Deduplicating against stored IDs keeps posts that realtime delivered in the
                    // meantime from being inserted twice.
                    val existing = dao.getPostIdsForChannel(channelId).toSet()
                    val newPosts = fetched.filter { it.id !in existing }
                    if (newPosts.isNotEmpty()) {
                        dao.insertPosts(newPosts)
                        insertedCount = newPosts.size
                    }
                }
                Result.success(insertedCount)
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }
    }

    override suspend fun resolveChannelByUsernameOrId(handleOrId: String): Result<ChannelEntity?> {
        // For example, " @Team_News " becomes "team_news", which is then compared
        // case-insensitively with both the ID and the username.
        val query = handleOrId.trim().removePrefix("@").lowercase()
        if (query.isEmpty()) return Result.success(null)

        // 1. Check local database first
        val localChannels = dao.getAllChannelsSnapshot()
        // The first local match wins, and the local match takes priority over the remote service.
        val matchedLocal = localChannels.firstOrNull { it.id.equals(query, ignoreCase = true) || it.username.equals(query, ignoreCase = true) }
        if (matchedLocal != null) {
            return Result.success(matchedLocal)
        }

        // 2. If local cache is empty or lacks it, query Supabase if configured
        if (!supabaseClient.isConfigured()) {
            return Result.success(null)
        }

        // Only the first remote channel is used and cached. A remote failure passes through as a
        // failed Result, while an empty remote result gives success(null).
        return supabaseClient.fetchChannelByUsernameOrId(query).map { result ->
            val remoteChannel = result.channels.firstOrNull()
            if (remoteChannel != null) {
                dao.upsertSingleRemoteChannel(remoteChannel, !result.hasAvatarColumn)
            }
            remoteChannel
        }
    }

    /**
     * Deletes local posts of the given channels that the remote service no longer returns,
     * in batches of 200, and cancels their notifications. Does nothing if the remote lookup fails.
     */
    private suspend fun reconcileDeletedPostsForChannels(channelIds: List<String>) {
        // Both empty checks skip the remote ID fetch when there is nothing local to compare.
        if (channelIds.isEmpty()) return
        val localIds = dao.getPostIdsForChannels(channelIds)
        if (localIds.isEmpty()) return
        val remoteIds = supabaseClient.fetchPostIds(channelIds).getOrNull() ?: return
        // For example, 450 missing IDs are deleted in chunks of 200, 200 and 50.
        val deletedIds = localIds.filter { it !in remoteIds }
        if (deletedIds.isEmpty()) return
        deletedIds.chunked(200).forEach { chunk ->
            dao.deletePostsByIds(chunk)
            chunk.forEach { notificationHelper.cancelPostNotification(it) }
        }
    }

    override suspend fun markChannelPostsRead(channelId: String) {
        dao.markChannelPostsRead(channelId)
    }
    override suspend fun markAllPostsRead() = dao.markAllPostsRead()
    /**
     * A request that matches the current follow state returns at once, so the follower count is
     * not adjusted twice.
     */
    override suspend fun setChannelFollowed(channelId: String, followed: Boolean): Result<Unit> {
        val currentChannel = dao.getAllChannelsSnapshot().find { it.id == channelId }
        if (currentChannel != null && currentChannel.isFollowed == followed) {
            return Result.success(Unit)
        }

        // 1. Apply the change locally first, with an optimistic follower count.
        dao.setChannelFollowed(channelId, followed)
        currentChannel?.let {
            // For example, unfollowing a channel with 0 followers gives -1, which is clamped to 0.
            // When the channel has no local row, only the follow flag is set.
            val optimistic = (it.followerCount + if (followed) 1L else -1L).coerceAtLeast(0L)
            dao.updateChannelFollowerCount(channelId, optimistic)
        }

        // Without a client configuration the local change stands and the call still reports
        // success.
        if (!supabaseClient.isConfigured()) return Result.success(Unit)

        // 2. Push the change to the remote service and store the follower count it returns.
        val followResult = supabaseClient.adjustChannelFollower(channelId, if (followed) 1 else -1)
        // A failed or negative remote count leaves the optimistic value in place.
        followResult.getOrNull()?.takeIf { it >= 0L }?.let { dao.updateChannelFollowerCount(channelId, it) }

        // 3. Sync a newly followed channel, whether or not the remote update succeeded.
        if (followed) {
            // The sync takes syncMutex itself, which works here because this method does not hold
            // the lock. Its Result is ignored, so this method reports success either way.
            syncSingleChannel(channelId)
        }
        return Result.success(Unit)
    }

    override suspend fun setChannelMuted(channelId: String, muted: Boolean) {
        dao.setChannelMuted(channelId, muted)
    }
    override suspend fun setBookmarked(postId: String, bookmarked: Boolean) = dao.setBookmarked(postId, bookmarked)
    override suspend fun setPostReaction(postId: String, reaction: String) = dao.setUserReaction(postId, reaction)

    /**
     * The lockout state read here is the same one verifyAdminPin reads and updates, so failures on
     * either path count toward one shared lockout.
     */
    override suspend fun verifyChannelPasscode(channelId: String, passcode: String): PinVerificationOutcome {
        val currentTime = System.currentTimeMillis()
        val lockoutState = preferences.getLockoutStateSnapshot()
        // An active lockout is checked before the format, so no input is evaluated while locked
        // out.
        if (lockoutState.lockoutUntilMillis > currentTime) {
            val remainingMs = lockoutState.lockoutUntilMillis - currentTime
            return PinVerificationOutcome.LockedOut(remainingMs, lockoutState.failedAttempts)
        }

        // The trimmed passcode is validated, sent and returned in Success, so surrounding
        // whitespace never matters.
        val cleanPass = passcode.trim()
        if (!SecurityUtil.isValidChannelPasscode(cleanPass)) {
            return PinVerificationOutcome.InvalidFormat
        }

        if (!supabaseClient.isConfigured()) {
            return PinVerificationOutcome.NetworkError("Supabase API key is not configured.")
        }

        // A network failure leaves the failure count unchanged; only a definite mismatch records
        // an attempt.
        val verificationResult = supabaseClient.verifyChannelPasscode(channelId, cleanPass)
        return verificationResult.fold(
            onSuccess = { isMatch ->
                if (isMatch) {
                    preferences.resetPinFailures()
                    PinVerificationOutcome.Success(cleanPass)
                } else {
                    val updatedLockoutState = preferences.recordFailedPinAttempt()
                    // Clamped to 0 when no lockout is set or it has already passed, so the
                    // cooldown is never negative.
                    val cooldownMs = (updatedLockoutState.lockoutUntilMillis - System.currentTimeMillis()).coerceAtLeast(0)
                    // Attempts left before a lockout kicks in after 3 failures
                    val remaining = (SecurityUtil.MAX_ATTEMPTS_BEFORE_LOCKOUT - updatedLockoutState.failedAttempts).coerceAtLeast(0)
                    PinVerificationOutcome.Incorrect(updatedLockoutState.failedAttempts, remaining, cooldownMs)
                }
            },
            onFailure = { error ->
                PinVerificationOutcome.NetworkError(error.message ?: "Could not verify channel passcode")
            }
        )
    }

    override suspend fun publishChannelPost(
        channelId: String,
        passcode: String,
        message: String
    ): Result<PostEntity> {
        // The message is trimmed but the passcode is sent as given.
        val cleanMessage = message.trim()
        if (cleanMessage.isEmpty()) {
            return Result.failure(IllegalArgumentException("Message cannot be empty"))
        }

        if (!supabaseClient.isConfigured()) {
            return Result.failure(IllegalStateException("Supabase API key is not configured."))
        }

        // The server's saved post, not a locally built one, is stored, so local IDs and timestamps
        // match the remote ones.
        val publishResult = supabaseClient.channelPublishPost(channelId, passcode, cleanMessage)
        publishResult.fold(
            onSuccess = { saved ->
                dao.insertPost(saved)
            },
            onFailure = {}
        )
        // The remote Result is returned unchanged, whether it succeeded or failed.
        return publishResult
    }

    override suspend fun deleteChannelPost(
        channelId: String,
        passcode: String,
        postId: String
    ): Result<Unit> {
        if (!supabaseClient.isConfigured()) {
            return Result.failure(IllegalStateException("Supabase API key is not configured."))
        }

        // The local row and its notification are removed only after the remote delete succeeds.
        val result = supabaseClient.channelDeletePost(channelId, passcode, postId)
        return result.onSuccess {
            dao.deletePostById(postId)
            notificationHelper.cancelPostNotification(postId)
        }
    }

    override suspend fun changeChannelPasscode(
        channelId: String,
        currentPasscode: String,
        newPasscode: String
    ): Result<Unit> {
        // Only the new passcode is trimmed and validated; the current one is passed to the server
        // as given.
        val cleanNewPasscode = newPasscode.trim()
        if (!SecurityUtil.isValidChannelPasscode(cleanNewPasscode)) {
            return Result.failure(IllegalArgumentException("Passcode must be 13+ characters without emojis"))
        }
        if (!supabaseClient.isConfigured()) {
            return Result.failure(IllegalStateException("Supabase API key is not configured."))
        }
        return supabaseClient.channelChangePasscode(channelId, currentPasscode, cleanNewPasscode)
    }

    /**
     * Follows the same order as verifyChannelPasscode: lockout first, then format, then
     * configuration, then the remote check.
     */
    override suspend fun verifyAdminPin(pin: String): PinVerificationOutcome {
        val now = System.currentTimeMillis()
        val currentLock = preferences.getLockoutStateSnapshot()

        if (currentLock.lockoutUntilMillis > now) {
            return PinVerificationOutcome.LockedOut(
                currentLock.lockoutUntilMillis - now,
                currentLock.failedAttempts
            )
        }

        val cleanPin = pin.trim()
        if (!SecurityUtil.isValidAdminPinFormat(cleanPin)) {
            return PinVerificationOutcome.InvalidFormat
        }

        if (!supabaseClient.isConfigured()) {
            return PinVerificationOutcome.NetworkError("Supabase API key is not configured.")
        }

        val remoteResult = supabaseClient.verifyAdminPin(cleanPin)
        if (remoteResult.isSuccess) {
            // On success getOrDefault returns the server's boolean, so the default of false is not
            // used on this path.
            val isValid = remoteResult.getOrDefault(false)
            if (isValid) {
                preferences.resetPinFailures()
                return PinVerificationOutcome.Success(cleanPin)
            } else {
                val updatedLock = preferences.recordFailedPinAttempt()
                // Clamped to 0 so a lockout time in the past never gives a negative wait.
                val msLeft = (updatedLock.lockoutUntilMillis - System.currentTimeMillis()).coerceAtLeast(0L)
                return PinVerificationOutcome.Incorrect(
                    updatedLock.failedAttempts,
                    Math.max(0, SecurityUtil.MAX_ATTEMPTS_BEFORE_LOCKOUT - updatedLock.failedAttempts),
                    msLeft
                )
            }
        } else {
            // A failure without a message falls back to a fixed text, and no failed attempt is
            // recorded.
            val errorMsg = remoteResult.exceptionOrNull()?.message ?: "Could not verify passcode with server"
            return PinVerificationOutcome.NetworkError(errorMsg)
        }
    }

    /**
     * Normalizes the avatar link (an empty link is sent as empty), updates it on the server
     * with the channel passcode and stores the returned URL locally on success.
     */
    override suspend fun updateChannelAvatar(
        channelId: String,
        passcode: String,
        avatarUrl: String
    ): Result<String> {
        val trimmed = avatarUrl.trim()
        // The return inside the when branch exits the whole function, so an invalid link never
        // reaches the server.
        val url = when {
            trimmed.isEmpty() -> ""
            else ->
                LinkExtractor.normalizeImageUrl(trimmed)
                    ?: return Result.failure(IllegalArgumentException("Enter a valid https:// image link"))
        }
        if (!supabaseClient.isConfigured()) {
            return Result.failure(IllegalStateException("Supabase API key is not configured."))
        }
        // The URL returned by the server is stored, which may differ from the normalized one that
        // was sent.
        return supabaseClient
            .channelUpdateAvatar(
                channelId,
                passcode,
                url
            )
            .onSuccess { dao.updateChannelAvatarUrl(channelId, it) }
    }

    override suspend fun superCreateChannel(
        masterPin: String,
        username: String,
        name: String,
        description: String,
        channelPasscode: String,
        avatarUrl: String,
        isVerified: Boolean
    ): Result<ChannelEntity> {
        // Validation runs in a fixed order (username, name, passcode, avatar) and stops at the
        // first failure, all before any remote call.
        val cleanUsername = SecurityUtil.normalizeChannelUsername(username)
        if (!SecurityUtil.isValidChannelUsername(cleanUsername)) {
            return Result.failure(IllegalArgumentException("Username must be 3-28 letters, digits, or underscores"))
        }
        val cleanName = name.trim()
        if (cleanName.isEmpty()) {
            return Result.failure(IllegalArgumentException("Channel name is required"))
        }
        val cleanPasscode = channelPasscode.trim()
        if (!SecurityUtil.isValidChannelPasscode(cleanPasscode)) {
            return Result.failure(IllegalArgumentException("Channel passcode must be 13-64 characters without emojis"))
        }
        val trimmedAvatar = avatarUrl.trim()
        val normalizedAvatar = if (trimmedAvatar.isEmpty()) {
            ""
        } else {
            LinkExtractor.normalizeImageUrl(trimmedAvatar)
                ?: return Result.failure(IllegalArgumentException("Enter a valid https:// DP image link"))
        }

        if (!supabaseClient.isConfigured()) {
            return Result.failure(IllegalStateException("Supabase API key is not configured."))
        }
        val trimmedDescription = description.trim()
        // The avatar is not part of the create call; it is set by a second call once the channel
        // exists.
        val createResult = supabaseClient.superCreateChannel(
            masterPin,
            cleanUsername,
            cleanName,
            trimmedDescription,
            cleanPasscode,
            isVerified
        )
        // The returns inside the fold lambdas exit superCreateChannel directly, so fold's own
        // result is never used.
        createResult.fold(
            onSuccess = { entity ->
                val finalEntity = if (normalizedAvatar.isNotEmpty()) {
                    // The avatar update needs the ID the server assigned, so it can only run after
                    // creation succeeds.
                    val avatarResult = supabaseClient.superUpdateChannelAvatar(masterPin, entity.id, normalizedAvatar)
                    val uploadedUrl = avatarResult.getOrNull()
                    // Keep the requested avatar locally even if the remote update failed
                    entity.copy(avatarUrl = uploadedUrl ?: normalizedAvatar)
                } else {
                    entity
                }
                dao.upsertChannelsRaw(listOf(finalEntity))
                return Result.success(finalEntity)
            },
            onFailure = { error ->
                return Result.failure(error)
            }
        )
    }

    override suspend fun superUpdateChannelAvatar(
        masterPin: String,
        channelId: String,
        avatarUrl: String
    ): Result<String> {
        val trimmedAvatar = avatarUrl.trim()
        val normalizedAvatar = if (trimmedAvatar.isEmpty()) {
            ""
        } else {
            LinkExtractor.normalizeImageUrl(trimmedAvatar)
                ?: return Result.failure(IllegalArgumentException("Enter a valid https:// image link"))
        }
        if (!supabaseClient.isConfigured()) {
            return Result.failure(IllegalStateException("Supabase API key is not configured."))
        }
        val result = supabaseClient.superUpdateChannelAvatar(masterPin, channelId, normalizedAvatar)
        // Both branches return the same remote Result; the local avatar URL changes only on
        // success, using the server's URL.
        result.fold(
            onSuccess = { url ->
                dao.updateChannelAvatarUrl(channelId, url)
                return result
            },
            onFailure = { return result }
        )
    }

    override suspend fun superUpdateChannelPasscode(masterPin: String, channelId: String, newPasscode: String): Result<Unit> {
        val cleanPass = newPasscode.trim()
        if (!SecurityUtil.isValidChannelPasscode(cleanPass)) {
            // The passcode checks match those in superCreateChannel and changeChannelPasscode, so
            // a passcode accepted by one path is accepted by the others.
            return Result.failure(IllegalArgumentException("Passcode must be 13-64 characters without emojis"))
        }
        if (!supabaseClient.isConfigured()) {
            return Result.failure(IllegalStateException("Supabase API key is not configured."))
        }
        return supabaseClient.superUpdateChannelPasscode(masterPin, channelId, cleanPass)
    }

    override suspend fun superDeleteChannel(masterPin: String, channelId: String): Result<Unit> {
        if (!supabaseClient.isConfigured()) {
            return Result.failure(IllegalStateException("Supabase API key is not configured."))
        }
        val res = supabaseClient.superDeleteChannel(masterPin, channelId)
        if (res.isSuccess) {
            // Remove the channel's local copy once the remote delete succeeded
            dao.deletePostsByChannelId(channelId)
            dao.deleteChannelById(channelId)
        }
        return res
    }

    // Posts to the default channel
    override suspend fun publishPost(pin: String, message: String): Result<PostEntity> {
        // The pin is used as the default channel's passcode, so the same validation and local
        // storage as publishChannelPost apply.
        return publishChannelPost(ChannelEntity.DEFAULT_CHANNEL_ID, pin, message)
    }

    override suspend fun deletePost(pin: String, postId: String): Result<Unit> {
        // Deletes from the default channel with the pin as passcode, clearing the local row and
        // notification on success.
        return deleteChannelPost(ChannelEntity.DEFAULT_CHANNEL_ID, pin, postId)
    }

    override suspend fun updateForceUpdateConfig(pin: String, minVersionCode: Int, updateUrl: String): Result<AppConfigState> {
        if (!supabaseClient.isConfigured()) {
            return Result.failure(IllegalStateException("Supabase API key is not configured."))
        }
        // For example, 0 or -5 becomes 1. The URL is only trimmed and is not checked as a link.
        val safeMin = minVersionCode.coerceAtLeast(1)
        val safeUrl = updateUrl.trim()
        val res = supabaseClient.adminUpdateConfig(pin, safeMin, safeUrl)
        if (res.isSuccess) {
            val newConf = res.getOrThrow()
            // The config returned by the server, including its follower count, is cached rather
            // than the values that were sent.
            preferences.saveAppConfig(newConf.minVersionCode, newConf.updateUrl, newConf.followerCount)
        }
        return res
    }

    override suspend fun updateAdminPin(currentPin: String, newPin: String): Result<Unit> {
        // Only the new pin is trimmed and format-checked; the current pin goes to the server as
        // given.
        val cleanNew = newPin.trim()
        if (!SecurityUtil.isValidAdminPinFormat(cleanNew)) {
            return Result.failure(IllegalArgumentException("Passcode must be exactly 14 digits"))
        }
        if (!supabaseClient.isConfigured()) {
            return Result.failure(IllegalStateException("Supabase API key is not configured."))
        }
        return supabaseClient.adminChangePin(currentPin, cleanNew)
    }

    /**
     * These setters write only to local preferences and make no remote call.
     */
    override suspend fun setNotificationsEnabled(enabled: Boolean) = preferences.setNotificationsEnabled(enabled)

    /**
     * This overload sets the global mute, unlike setChannelMuted(channelId, muted), which changes
     * one channel's row.
     */
    override suspend fun setChannelMuted(muted: Boolean) = preferences.setChannelMuted(muted)

    override suspend fun setThemePreference(theme: ThemePreference) = preferences.setThemePreference(theme)

    override suspend fun setReaderTextSize(size: ReaderTextSize) = preferences.setReaderTextSize(size)
}
