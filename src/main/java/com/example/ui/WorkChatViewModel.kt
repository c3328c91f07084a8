/*
 * Holds the screen state for channels, posts and settings, and turns user actions into calls on
 * WorkChatRepository. Repository flows become StateFlows with fixed starting values, while one-off
 * results such as messages, navigation and unlock notices go out once through the events flow.
 * Write access comes from two credentials: per-channel passcodes kept in a map after verification,
 * and one session PIN for the admin console. The write methods read these credentials and return
 * early when they are absent. Every repository call runs in viewModelScope, and boolean flags turn
 * away a new sync or verification while one is still running.
 */
package com.example.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.BuildConfig
import com.example.data.local.ReaderTextSize
import com.example.data.local.ThemePreference
import com.example.data.model.AppConfigState
import com.example.data.model.ChannelEntity
import com.example.data.model.PostEntity
import com.example.data.repository.PinVerificationOutcome
import com.example.data.repository.WorkChatRepository
import com.example.util.LinkExtractor
import com.example.util.SecurityUtil
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Takes the repository as a constructor argument; the nested Factory supplies it, because
 * ViewModelProvider cannot pass arguments on its own.
 */
class WorkChatViewModel(
    internal val repository: WorkChatRepository
) : ViewModel() {

    /**
     * Shared by syncPosts and syncChannelOnDemand, so while either sync runs, calls to both are
     * ignored.
     */
    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()

    /**
     * Holds the message for the last failed admin PIN check; null means no error to show. Only a
     * successful verification or clearAdminAuthError sets it back to null.
     */
    private val _adminAuthError = MutableStateFlow<String?>(null)
    val adminAuthError: StateFlow<String?> = _adminAuthError.asStateFlow()

    private val _isVerifyingPin = MutableStateFlow(false)
    val isVerifyingPin: StateFlow<Boolean> = _isVerifyingPin.asStateFlow()

    /**
     * Works like adminAuthError, but for channel passcode checks.
     */
    private val _channelAuthError = MutableStateFlow<String?>(null)
    val channelAuthError: StateFlow<String?> = _channelAuthError.asStateFlow()

    private val _isVerifyingChannelPasscode = MutableStateFlow(false)
    val isVerifyingChannelPasscode: StateFlow<Boolean> = _isVerifyingChannelPasscode.asStateFlow()

    /**
     * Internal rather than private, so code outside this class in the same module can write it.
     * Zero means no lockout is running.
     */
    internal val _lockoutRemainingSeconds = MutableStateFlow(0L)
    val lockoutRemainingSeconds: StateFlow<Long> = _lockoutRemainingSeconds.asStateFlow()

    /**
     * Maps a channel id to the passcode verified for it. An entry exists only after a successful
     * verifyAndUnlockChannelAdmin or changeChannelPasscode, and lockChannelAdmin removes it. The
     * channel admin write methods look up their passcode here.
     */
    private val _unlockedChannelPasscodes = MutableStateFlow<Map<String, String>>(emptyMap())
    val unlockedChannelPasscodes: StateFlow<Map<String, String>> = _unlockedChannelPasscodes.asStateFlow()

    /**
     * Has no replay, so an event emitted while nothing collects is not kept for later collectors.
     */
    internal val _events = MutableSharedFlow<UiEvent>()
    val events = _events.asSharedFlow()

    /**
     * Until the repository emits, the list holds only the default primary channel, never an empty
     * list. WhileSubscribed(5000) keeps the upstream running for 5 seconds after the last
     * collector leaves, so a quick resubscribe does not restart it.
     */
    val channels = repository.observeChannels().stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = listOf(ChannelEntity.defaultPrimary())
    )

    val posts = repository.observePosts().stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = emptyList()
    )

    /**
     * The starting value already reports whether Supabase is configured, so the UI knows this
     * before the first config emission.
     */
    val appConfig = repository.observeAppConfig().stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = AppConfigState(
            isSupabaseConfigured = repository.isSupabaseConfigured()
        )
    )

    /**
     * True when the installed build is older than the minimum. For example, VERSION_CODE 12 with
     * minVersionCode 15 gives true, and 15 with 15 gives false. It stays false until appConfig
     * emits a value.
     */
    val forceUpdateRequired = appConfig.map { config ->
        BuildConfig.VERSION_CODE < config.minVersionCode
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = false
    )

    /**
     * Until the stored preferences load, these four flows start as: notifications on, channel not
     * muted, system theme and standard text size.
     */
    val notificationsEnabled = repository.notificationsEnabled.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        true
    )

    val channelMuted = repository.channelMuted.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        false
    )

    val themePreference = repository.themePreference.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        ThemePreference.SYSTEM
    )

    val readerTextSize = repository.readerTextSize.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        ReaderTextSize.STANDARD
    )

    /**
     * PIN used for admin write operations during this unlocked session.
     */
    private var verifiedSessionPin: String? = null

    init {
        // The startup sync starts only after ensureRealtimeConnected returns. It passes false for
        // notifyOnNewRemotePosts, unlike the default used by later syncPosts calls.
        viewModelScope.launch {
            repository.ensureRealtimeConnected()
            syncPosts(notifyOnNewRemotePosts = false)
        }
        
        // Runs as a separate coroutine, so collecting the lockout state does not wait for the
        // startup sync.
        viewModelScope.launch {
            // Counts down every second while a lockout lasts, then settles at 0.
            repository.lockoutState.collect(LockoutCountdownCollector(this, this@WorkChatViewModel))
        }
    }

    /**
     * Returns at once if any sync is running. The repository result carries the count of new
     * items: 3 gives "3 new update(s) synced", and 0 gives "Up to date". Failures and successes
     * produce a message only when showFeedback is true; otherwise nothing reports them.
     */
    fun syncPosts(notifyOnNewRemotePosts: Boolean = true, showFeedback: Boolean = false) {
        if (_isSyncing.value) return
        viewModelScope.launch {
            _isSyncing.value = true
            val result = repository.initializeAndSync(notifyOnNewRemotePosts)
            // Cleared before any event is emitted, so the sync flag drops before the UI reacts to
            // the message.
            _isSyncing.value = false

            if (showFeedback && result.isSuccess) {
                val count = result.getOrThrow()
                val message = if (count > 0) {
                    "$count new update(s) synced"
                } else {
                    "Up to date"
                }
                _events.emit(UiEvent.ShowMessage(message))
            }

            // A Result is either success or failure, so this block and the success block above
            // never both emit.
            result.exceptionOrNull()?.let {
                if (showFeedback) {
                    _events.emit(UiEvent.ShowMessage("Unable to refresh right now"))
                }
            }
        }
    }

    /**
     * Same flow as syncPosts but limited to one channel. It uses the same busy flag, so it is
     * skipped while a full sync runs, and the reverse is also true.
     */
    fun syncChannelOnDemand(channelId: String, showFeedback: Boolean = false) {
        if (_isSyncing.value) return
        viewModelScope.launch {
            _isSyncing.value = true
            val result = repository.syncSingleChannel(channelId)
            _isSyncing.value = false

            if (showFeedback && result.isSuccess) {
                val count = result.getOrThrow()
                val message = if (count > 0) {
                    "$count update(s) synced"
                } else {
                    "Up to date"
                }
                _events.emit(UiEvent.ShowMessage(message))
            }

            result.exceptionOrNull()?.let {
                if (showFeedback) {
                    _events.emit(UiEvent.ShowMessage("Unable to refresh right now"))
                }
            }
        }
    }

    fun openChannelByLink(rawHandleOrUrl: String) {
        val parsed = LinkExtractor.extractChannelHandleFromUri(rawHandleOrUrl)
            ?: rawHandleOrUrl.trim().removePrefix("@").lowercase()

        // Blank input, such as "@" alone, returns without a lookup or any message.
        if (parsed.isBlank()) return

        viewModelScope.launch {
            val result = repository.resolveChannelByUsernameOrId(parsed)
            // A successful lookup that returns null means the channel does not exist, which is
            // reported differently from a failed request below.
            if (result.isSuccess) {
                val channel = result.getOrNull()
                if (channel != null) {
                    _events.emit(UiEvent.NavigateToChannel(channel.id))
                } else {
                    _events.emit(UiEvent.ShowMessage("Channel @${parsed} not found"))
                }
            }
            result.exceptionOrNull()?.let {
                _events.emit(UiEvent.ShowMessage("Could not open @${parsed}. Check internet."))
            }
        }
    }

    fun markChannelPostsRead(channelId: String) {
        viewModelScope.launch {
            repository.markChannelPostsRead(channelId)
        }
    }

    /**
     * The follow, mute and bookmark toggles hand the work and any feedback to helper functions
     * that receive this view model.
     */
    fun toggleFollowChannel(channel: ChannelEntity) {
        viewModelScope.launch {
            toggleFollowChannelAndNotify(channel, this@WorkChatViewModel)
        }
    }

    fun toggleChannelMuted(channel: ChannelEntity) {
        viewModelScope.launch {
            toggleChannelMutedAndNotify(channel, this@WorkChatViewModel)
        }
    }

    fun setNotificationsEnabled(enabled: Boolean) {
        viewModelScope.launch {
            repository.setNotificationsEnabled(enabled)
        }
    }

    fun setThemePreference(theme: ThemePreference) {
        viewModelScope.launch {
            repository.setThemePreference(theme)
        }
    }

    fun setReaderTextSize(size: ReaderTextSize) {
        viewModelScope.launch {
            repository.setReaderTextSize(size)
        }
    }

    fun toggleBookmark(post: PostEntity) {
        viewModelScope.launch {
            toggleBookmarkAndNotify(post, this@WorkChatViewModel)
        }
    }

    fun clearChannelAuthError() {
        _channelAuthError.value = null
    }

    /**
     * Removing a missing key leaves the map unchanged, but the "locked" message is emitted either
     * way.
     */
    fun lockChannelAdmin(channelId: String) {
        _unlockedChannelPasscodes.value = _unlockedChannelPasscodes.value - channelId
        viewModelScope.launch {
            _events.emit(UiEvent.ShowMessage("Channel admin mode locked"))
        }
    }

    /**
     * Ignored while another channel passcode check runs. The flag is cleared after the outcome is
     * handled, whichever branch is taken.
     */
    fun verifyAndUnlockChannelAdmin(channelId: String, passcode: String) {
        if (_isVerifyingChannelPasscode.value) return
        viewModelScope.launch {
            _isVerifyingChannelPasscode.value = true
            when (val outcome = repository.verifyChannelPasscode(channelId, passcode)) {
                is PinVerificationOutcome.Success -> {
                    // Stores the verifiedPin from the outcome, not the raw input, and the later
                    // channel admin calls send that stored value.
                    _unlockedChannelPasscodes.value =
                        _unlockedChannelPasscodes.value + (channelId to outcome.verifiedPin)
                    _channelAuthError.value = null
                    _events.emit(UiEvent.ChannelAdminUnlocked(channelId))
                }
                PinVerificationOutcome.InvalidFormat -> {
                    _channelAuthError.value = "Passcode must be at least 13 characters (no emojis)."
                }
                is PinVerificationOutcome.Incorrect -> {
                    // A positive lockoutMillis means this attempt started a cooldown. Otherwise
                    // the message shows how many attempts remain before one starts.
                    _channelAuthError.value = if (outcome.lockoutMillis > 0L) {
                        "Too many failed attempts. Locked for ${SecurityUtil.formatRemainingTime(outcome.lockoutMillis)}."
                    } else {
                        "Incorrect channel passcode. ${outcome.remainingAttemptsBeforeLock} attempt(s) left before cooldown."
                    }
                }
                is PinVerificationOutcome.LockedOut -> {
                    _channelAuthError.value = "Locked out. Try again in ${SecurityUtil.formatRemainingTime(outcome.remainingMillis)}."
                }
                is PinVerificationOutcome.NetworkError -> {
                    _channelAuthError.value = outcome.message
                }
            }
            _isVerifyingChannelPasscode.value = false
        }
    }

    /**
     * Of the channel admin write methods, only this one tells the user when the channel is not
     * unlocked. Delete, passcode change and avatar update return silently.
     */
    fun publishChannelAdminPost(channelId: String, message: String) {
        val passcode = _unlockedChannelPasscodes.value[channelId] ?: run {
            viewModelScope.launch { _events.emit(UiEvent.ShowMessage("Unlock channel admin first.")) }
            return
        }
        viewModelScope.launch {
            val result = repository.publishChannelPost(channelId, passcode, message)
            result.onSuccess {
                _events.emit(UiEvent.ShowMessage("Published & followers notified"))
            }
            result.onFailure {
                _events.emit(UiEvent.ShowMessage(it.message ?: "Failed to publish post"))
            }
        }
    }

    fun deleteChannelAdminPost(channelId: String, postId: String) {
        val passcode = _unlockedChannelPasscodes.value[channelId] ?: return
        viewModelScope.launch {
            val result = repository.deleteChannelPost(channelId, passcode, postId)
            result.onSuccess { _events.emit(UiEvent.ShowMessage("Post deleted")) }
            result.onFailure { _events.emit(UiEvent.ShowMessage(it.message ?: "Delete failed")) }
        }
    }

    /**
     * The new passcode is trimmed and checked locally before any network call. Invalid input gets
     * a message and never reaches the repository.
     */
    fun changeChannelPasscode(channelId: String, newPasscode: String) {
        val currentPasscode = _unlockedChannelPasscodes.value[channelId] ?: return
        val cleanPasscode = newPasscode.trim()
        if (!SecurityUtil.isValidChannelPasscode(cleanPasscode)) {
            viewModelScope.launch {
                _events.emit(UiEvent.ShowMessage("Passcode must be 13+ chars without emojis"))
            }
            return
        }
        viewModelScope.launch {
            val result = repository.changeChannelPasscode(channelId, currentPasscode, cleanPasscode)
            // After the server accepts the change, the stored passcode is replaced. This keeps
            // later publish, delete and avatar calls for this channel working with the new value.
            result.onSuccess {
                _unlockedChannelPasscodes.value =
                    _unlockedChannelPasscodes.value + (channelId to cleanPasscode)
                _events.emit(UiEvent.ShowMessage("Channel passcode updated"))
            }
            result.onFailure {
                _events.emit(UiEvent.ShowMessage(it.message ?: "Could not update passcode"))
            }
        }
    }

    fun updateChannelAvatar(channelId: String, avatarUrl: String) {
        val adminPasscode = _unlockedChannelPasscodes.value[channelId] ?: return
        viewModelScope.launch {
            val result = repository.updateChannelAvatar(channelId, adminPasscode, avatarUrl)
            // The repository returns the avatar value it ended up with. A blank result means the
            // picture was removed rather than set.
            result
                .onSuccess { resolvedAvatar ->
                    val successMessage = if (resolvedAvatar.isBlank()) {
                        "Channel DP removed"
                    } else {
                        "Channel DP updated"
                    }
                    _events.emit(UiEvent.ShowMessage(successMessage))
                }.onFailure {
                    _events.emit(UiEvent.ShowMessage(it.message ?: "Could not update channel DP"))
                }
        }
    }

    fun clearAdminAuthError() {
        _adminAuthError.value = null
    }

    /**
     * Clears only the admin session PIN. Channel passcodes in unlockedChannelPasscodes stay
     * unlocked.
     */
    fun exitAdminConsole() {
        verifiedSessionPin = null
    }

    /**
     * Works like verifyAndUnlockChannelAdmin, but a success stores the PIN in verifiedSessionPin
     * and emits AdminUnlocked instead of changing the channel map.
     */
    fun verifyAndUnlockAdmin(pin: String) {
        if (_isVerifyingPin.value) return
        viewModelScope.launch {
            _isVerifyingPin.value = true
            when (val outcome = repository.verifyAdminPin(pin)) {
                is PinVerificationOutcome.Success -> {
                    verifiedSessionPin = outcome.verifiedPin
                    _adminAuthError.value = null
                    _events.emit(UiEvent.AdminUnlocked)
                }
                PinVerificationOutcome.InvalidFormat -> {
                    _adminAuthError.value = "Enter exact 14-digit passcode."
                }
                is PinVerificationOutcome.Incorrect -> {
                    _adminAuthError.value = if (outcome.lockoutMillis > 0L) {
                        "Too many failed attempts. Locked for ${SecurityUtil.formatRemainingTime(outcome.lockoutMillis)}."
                    } else {
                        "Incorrect passcode. ${outcome.remainingAttemptsBeforeLock} attempt(s) left before cooldown."
                    }
                }
                is PinVerificationOutcome.LockedOut -> {
                    _adminAuthError.value = "Locked out. Try again in ${SecurityUtil.formatRemainingTime(outcome.remainingMillis)}."
                }
                is PinVerificationOutcome.NetworkError -> {
                    _adminAuthError.value = outcome.message
                }
            }
            _isVerifyingPin.value = false
        }
    }

    /**
     * This and the other super methods below, plus publishPost, deletePost and
     * updateForceUpdateConfig, need verifiedSessionPin and return without a message when it is
     * null.
     */
    fun superCreateChannel(
        username: String,
        name: String,
        description: String,
        channelPasscode: String,
        avatarUrl: String,
        isVerified: Boolean
    ) {
        val pin = verifiedSessionPin ?: return
        viewModelScope.launch {
            // The channel name in the success message comes from the channel the repository
            // returns, not from the username argument.
            val result = repository.superCreateChannel(pin, username, name, description, channelPasscode, avatarUrl, isVerified)
            result.onSuccess { channel ->
                _events.emit(UiEvent.ShowMessage("Channel @${channel.username} created"))
            }
            result.onFailure { error ->
                _events.emit(UiEvent.ShowMessage(error.message ?: "Failed to create channel"))
            }
        }
    }

    fun superUpdateChannelAvatar(channelId: String, avatarUrl: String) {
        val pin = verifiedSessionPin ?: return
        viewModelScope.launch {
            val result = repository.superUpdateChannelAvatar(pin, channelId, avatarUrl)
            result
                .onSuccess { resolvedAvatar ->
                    val message = if (resolvedAvatar.isBlank()) {
                        "Channel DP removed"
                    } else {
                        "Channel DP updated"
                    }
                    _events.emit(UiEvent.ShowMessage(message))
                }.onFailure {
                    _events.emit(UiEvent.ShowMessage(it.message ?: "Could not update channel DP"))
                }
        }
    }

    fun superResetChannelPasscode(channelId: String, newPasscode: String) {
        val pin = verifiedSessionPin ?: return
        viewModelScope.launch {
            val result = repository.superUpdateChannelPasscode(pin, channelId, newPasscode)
            result
                .onSuccess { _events.emit(UiEvent.ShowMessage("Channel passcode updated")) }
                .onFailure { _events.emit(UiEvent.ShowMessage(it.message ?: "Could not reset passcode")) }
        }
    }

    fun superDeleteChannel(channelId: String) {
        val pin = verifiedSessionPin ?: return
        viewModelScope.launch {
            val result = repository.superDeleteChannel(pin, channelId)
            result.onSuccess { _events.emit(UiEvent.ShowMessage("Channel deleted")) }
            result.onFailure { _events.emit(UiEvent.ShowMessage(it.message ?: "Delete failed")) }
        }
    }

    /**
     * Uses the same repository call as publishChannelAdminPost but sends the admin session PIN as
     * the passcode. It is the only session-PIN method that tells the user when the session is
     * missing.
     */
    fun publishPost(channelId: String, message: String) {
        val pin = verifiedSessionPin
        if (pin == null) {
            viewModelScope.launch { _events.emit(UiEvent.ShowMessage("Session expired. Re-enter passcode.")) }
            return
        }
        viewModelScope.launch {
            val result = repository.publishChannelPost(channelId, pin, message)
            result.onSuccess {
                _events.emit(UiEvent.ShowMessage("Posted & followers notified"))
            }
            result.onFailure {
                _events.emit(UiEvent.ShowMessage(it.message ?: "Failed to publish post"))
            }
        }
    }

    fun deletePost(channelId: String, postId: String) {
        val pin = verifiedSessionPin ?: return
        viewModelScope.launch {
            val result = repository.deleteChannelPost(channelId, pin, postId)
            result.onSuccess { _events.emit(UiEvent.ShowMessage("Post deleted")) }
            result.onFailure { _events.emit(UiEvent.ShowMessage(it.message ?: "Delete failed")) }
        }
    }

    /**
     * Saves the values that appConfig later reports. Raising minVersionCode above this build's
     * VERSION_CODE makes forceUpdateRequired true here.
     */
    fun updateForceUpdateConfig(minVersionCode: Int, updateUrl: String) {
        val pin = verifiedSessionPin ?: return
        viewModelScope.launch {
            val result = repository.updateForceUpdateConfig(pin, minVersionCode, updateUrl)
            result
                .onSuccess { _events.emit(UiEvent.ShowMessage("Update policy saved")) }
                .onFailure { _events.emit(UiEvent.ShowMessage(it.message ?: "Save failed")) }
        }
    }

    /**
     * The new PIN is trimmed and must pass the 14-digit format check before the repository is
     * called with both the current and new PIN.
     */
    fun updateAdminPin(newPin: String) {
        val currentPin = verifiedSessionPin ?: return
        val cleanPin = newPin.trim()
        if (!SecurityUtil.isValidAdminPinFormat(cleanPin)) {
            viewModelScope.launch {
                _events.emit(UiEvent.ShowMessage("New passcode must be exactly 14 digits"))
            }
            return
        }
        viewModelScope.launch {
            val result = repository.updateAdminPin(currentPin, cleanPin)
            result
                .onSuccess {
                    // Replacing the session PIN after success keeps the console usable without
                    // re-entering the new PIN.
                    verifiedSessionPin = cleanPin
                    _events.emit(UiEvent.ShowMessage("14-digit passcode updated"))
                }.onFailure {
                    _events.emit(UiEvent.ShowMessage(it.message ?: "Could not update passcode"))
                }
        }
    }

    /**
     * Builds a WorkChatViewModel whatever modelClass is requested, so it must only be used where
     * that class is the one asked for. Otherwise the unchecked cast fails later, at the call site.
     */
    class Factory(
        private val repository: WorkChatRepository
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return WorkChatViewModel(repository) as T
        }
    }
}
