/*
 * Builds the app's single-activity Compose UI: a Scaffold whose content is a NavHost over the
 * updates, explore, channel, settings and admin console routes, with a bottom tab bar. Screen
 * state comes from the view model's flows, which are collected here with lifecycle awareness and
 * passed down as plain values. User actions go back up as view model calls. Navigation and
 * snackbars are driven by three sources: one-time events from viewModel.events, a channel id
 * passed in at launch, and a channel handle passed in at launch. Channel navigation waits until
 * the NavHost has set its graph, and a force-update dialog is drawn over everything except the
 * admin console.
 */
package com.example.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.data.model.ChannelEntity
import com.example.ui.components.ForceUpdateBlockingDialog
import com.example.ui.screens.AdminConsoleScreen
import com.example.ui.screens.ExploreChannelsScreen
import com.example.ui.screens.HiddenChannelScreen
import com.example.ui.screens.SettingsScreen
import com.example.ui.screens.UpdatesHomeScreen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Each launch request is acted on once per distinct value, because its LaunchedEffect is keyed on
 * that value. The matching handled callback runs after the request has been acted on, so the
 * caller can then reset the value; resetting it to null or blank restarts the effect, which then
 * does nothing.
 */
@Composable
fun WorkChatNavHost(
    viewModel: WorkChatViewModel,
    openChannelIdOnLaunch: String?,
    onChannelLaunchHandled: () -> Unit,
    openChannelHandleOnLaunch: String? = null,
    onChannelHandleLaunchHandled: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // One controller is remembered across recompositions and shared by the event collector, the
    // launch effects, the bottom bar and every screen callback, so they all act on the same back
    // stack.
    val navController = rememberNavController()
    // Shared by event-driven messages and screen-requested messages. Calls to showSnackbar wait
    // their turn, so messages are shown one after another rather than replacing each other.
    val snackbarHostState = remember { SnackbarHostState() }
    // Tied to this composable's lifetime. Screen snackbar callbacks are not suspend functions, so
    // they launch here; leaving the composition cancels any message still waiting.
    val coroutineScope = rememberCoroutineScope()
    // Kept here rather than inside the Settings destination, so the dialog flag keeps its value
    // while the user is on another route and is still set on return.
    var showPasscodeDialog by remember { mutableStateOf(false) }

    // Collect state flows
    val channels by viewModel.channels.collectAsStateWithLifecycle()
    val posts by viewModel.posts.collectAsStateWithLifecycle()
    val appConfig by viewModel.appConfig.collectAsStateWithLifecycle()
    val forceUpdateRequired by viewModel.forceUpdateRequired.collectAsStateWithLifecycle()
    val isSyncing by viewModel.isSyncing.collectAsStateWithLifecycle()
    val notificationsEnabled by viewModel.notificationsEnabled.collectAsStateWithLifecycle()
    val themePreference by viewModel.themePreference.collectAsStateWithLifecycle()
    val readerTextSize by viewModel.readerTextSize.collectAsStateWithLifecycle()
    val adminAuthError by viewModel.adminAuthError.collectAsStateWithLifecycle()
    val isVerifyingPin by viewModel.isVerifyingPin.collectAsStateWithLifecycle()
    val channelAuthError by viewModel.channelAuthError.collectAsStateWithLifecycle()
    val isVerifyingChannelPasscode by viewModel.isVerifyingChannelPasscode.collectAsStateWithLifecycle()
    // Only the keys of this map are read below, as a per-channel unlocked flag; the values are
    // never used here.
    val unlockedChannelPasscodes by viewModel.unlockedChannelPasscodes.collectAsStateWithLifecycle()
    // One countdown is passed to both the channel passcode UI and the settings admin PIN UI.
    val lockoutRemainingSeconds by viewModel.lockoutRemainingSeconds.collectAsStateWithLifecycle()

    // Recomposes this function on every navigation. The route is the destination's pattern (the
    // CHANNEL_STREAM template for any channel), not the filled-in path, and it is null before the
    // graph is set.
    val currentBackStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = currentBackStackEntry?.destination?.route
    val topLevelRoutes = setOf(WorkChatRoutes.UPDATES, WorkChatRoutes.EXPLORE, WorkChatRoutes.SETTINGS)
    // True only on the exact tab routes, so the channel and admin console routes hide the bar; so
    // does a null route before the NavHost has set its graph.
    val showBottomBar = currentRoute in topLevelRoutes

    // Handle one-time events
    LaunchedEffect(viewModel) {
        // Events are handled one at a time inside this collect. Because showSnackbar suspends
        // until the message is dismissed or times out, a navigation event emitted after a message
        // waits behind it.
        viewModel.events.collect { event ->
            when (event) {
                is UiEvent.ShowMessage -> {
                    // The collector stays suspended here until the snackbar ends.
                    snackbarHostState.showSnackbar(event.text)
                }
                is UiEvent.AdminUnlocked -> {
                    // Pushes the console onto whatever is on top, normally Settings, and leaves
                    // out launchSingleTop. The console's back action pops it, which returns to
                    // that entry.
                    navController.navigate(WorkChatRoutes.ADMIN_CONSOLE)
                }
                is UiEvent.NavigateToChannel -> {
                    // launchSingleTop keeps a repeated request for the destination already on top
                    // from stacking a second copy. A channel found locally at a start arrives
                    // before NavHost below has set its graph; wait for it.
                    navController.currentBackStackEntryFlow.first()
                    navController.navigate(WorkChatRoutes.channelRoute(event.channelId)) {
                        launchSingleTop = true
                    }
                }
                else -> {}
            }
        }
    }

    // Open a channel by id when requested at launch
    LaunchedEffect(openChannelIdOnLaunch) {
        // A null, empty or whitespace-only id skips both the navigation and
        // onChannelLaunchHandled.
        if (!openChannelIdOnLaunch.isNullOrBlank()) {
            // At a cold start this runs before NavHost below has set its graph; wait for it.
            navController.currentBackStackEntryFlow.first()
            navController.navigate(WorkChatRoutes.channelRoute(openChannelIdOnLaunch)) {
                launchSingleTop = true
            }
            // Runs only after navigate returns, so the caller resets the id only once the channel
            // route is on the stack.
            onChannelLaunchHandled()
        }
    }

    // Open a channel by its handle when requested at launch
    LaunchedEffect(openChannelHandleOnLaunch) {
        if (!openChannelHandleOnLaunch.isNullOrBlank()) {
            // Unlike the id path, this branch navigates nothing itself and so does not wait for
            // the graph. The handled callback runs as soon as this call returns.
            viewModel.openChannelByLink(openChannelHandleOnLaunch)
            onChannelHandleLaunchHandled()
        }
    }

    // Zero content insets mean innerPadding carries only the space taken by the bottom bar, and no
    // system bar insets.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        bottomBar = {
            // Only show bottom navigation bar on main top-level screens
            if (showBottomBar) {
                // The Column stacks a hairline divider above the bar to separate it from the
                // screen content.
                Column {
                    HorizontalDivider(
                        thickness = 0.5.dp,
                        color = MaterialTheme.colorScheme.outlineVariant
                    )
                    // Drawn at 96% opacity with no tonal elevation, so the bar keeps the plain
                    // surface colour rather than a tinted one.
                    NavigationBar(
                        containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
                        tonalElevation = 0.dp
                    ) {
                        // All three tabs use the same navigation options. For example, going
                        // Updates, then Explore, then Settings leaves the stack as [Updates,
                        // Settings], with Explore's state saved. Returning to Explore then
                        // restores the state it had.
                        NavigationBarItem(
                            selected = currentRoute == WorkChatRoutes.UPDATES,
                            onClick = {
                                navController.navigate(WorkChatRoutes.UPDATES) {
                                    // Pops back to the start tab and saves the popped entries'
                                    // state, so tab switches never grow the stack beyond Updates
                                    // plus one tab.
                                    popUpTo(WorkChatRoutes.UPDATES) { saveState = true }
                                    // Tapping the tab that is already on top reuses that entry
                                    // instead of pushing a copy.
                                    launchSingleTop = true
                                    // Brings back state saved earlier for this tab, if any, such
                                    // as its scroll position.
                                    restoreState = true
                                }
                            },
                            icon = {
                                Icon(
                                    imageVector = Icons.Filled.Notifications,
                                    contentDescription = "Updates Tab"
                                )
                            },
                            label = { Text("Updates") },
                            modifier = Modifier.testTag("nav_updates"),
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = MaterialTheme.colorScheme.primary,
                                selectedTextColor = MaterialTheme.colorScheme.primary,
                                indicatorColor = Color.Transparent,
                                unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        )
                        NavigationBarItem(
                            selected = currentRoute == WorkChatRoutes.EXPLORE,
                            onClick = {
                                navController.navigate(WorkChatRoutes.EXPLORE) {
                                    // Same options as the Updates tab: Explore replaces whatever
                                    // tab sits above Updates.
                                    popUpTo(WorkChatRoutes.UPDATES) { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = {
                                Icon(
                                    imageVector = Icons.Filled.Explore,
                                    contentDescription = "Explore Tab"
                                )
                            },
                            label = { Text("Explore") },
                            modifier = Modifier.testTag("nav_explore"),
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = MaterialTheme.colorScheme.primary,
                                selectedTextColor = MaterialTheme.colorScheme.primary,
                                indicatorColor = Color.Transparent,
                                unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        )
                        NavigationBarItem(
                            selected = currentRoute == WorkChatRoutes.SETTINGS,
                            onClick = {
                                navController.navigate(WorkChatRoutes.SETTINGS) {
                                    // Same options again, so Settings reached from the bar keeps
                                    // its saved state between visits.
                                    popUpTo(WorkChatRoutes.UPDATES) { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = {
                                Icon(
                                    imageVector = Icons.Filled.Settings,
                                    contentDescription = "Settings Tab"
                                )
                            },
                            label = { Text("Settings") },
                            modifier = Modifier.testTag("nav_settings"),
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = MaterialTheme.colorScheme.primary,
                                selectedTextColor = MaterialTheme.colorScheme.primary,
                                indicatorColor = Color.Transparent,
                                unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        )
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { innerPadding ->
        // Apply the Scaffold's bottom padding only while the bottom bar is shown
        val safePadding = if (showBottomBar) innerPadding.calculateBottomPadding() else 0.dp
        // A fresh Modifier is used here because the caller's modifier was already applied to the
        // Scaffold.
        val modifierWithPadding = Modifier
            .fillMaxSize()
            .padding(bottom = safePadding)

        // Composing this sets the graph and its first back stack entry. That releases the
        // currentBackStackEntryFlow.first() waits in the event and launch handlers above.
        NavHost(
            navController = navController,
            startDestination = WorkChatRoutes.UPDATES,
            modifier = modifierWithPadding
        ) {
            // Top-level tabs
            composable(WorkChatRoutes.UPDATES) {
                // A pull on the home list asks for a full sync with feedback. The channel screen instead
                // calls syncChannelOnDemand for one channel only.
                UpdatesHomeScreen(
                    channels = channels,
                    posts = posts,
                    isSyncing = isSyncing,
                    onRefresh = {
                        viewModel.syncPosts(showFeedback = true)
                    },
                    onChannelClick = { channel ->
                        navController.navigate(WorkChatRoutes.channelRoute(channel.id))
                    },
                    onExploreClick = {
                        navController.navigate(WorkChatRoutes.EXPLORE) {
                            // Same tab options as the bottom bar, so the in-screen Explore
                            // shortcut and the Explore tab lead to the same back stack.
                            popUpTo(WorkChatRoutes.UPDATES) { saveState = true }
                            launchSingleTop = true
                            restoreState = true
                        }
                    }
                )
            }
            // Explore reads the same channel list as Updates. Its channel clicks push a channel
            // route without launchSingleTop, so back returns to Explore.
            composable(WorkChatRoutes.EXPLORE) {
                ExploreChannelsScreen(
                    channels = channels,
                    isSyncing = isSyncing,
                    onRefresh = {
                        viewModel.syncPosts(showFeedback = true)
                    },
                    onChannelClick = { channel ->
                        navController.navigate(WorkChatRoutes.channelRoute(channel.id))
                    },
                    onFollowChannel = { channel ->
                        viewModel.toggleFollowChannel(channel)
                    },
                    onMuteChannel = { channel ->
                        viewModel.toggleChannelMuted(channel)
                    },
                    onShowSnackbar = { msg ->
                        coroutineScope.launch {
                            // Launched rather than called, because this callback is not a suspend
                            // function.
                            snackbarHostState.showSnackbar(msg)
                        }
                    }
                )
            }

            // Channel detail route
            composable(
                route = WorkChatRoutes.CHANNEL_STREAM,
                arguments = listOf(navArgument("channelId") { type = NavType.StringType })
            ) { backStackEntry ->
                val channelId = backStackEntry.arguments?.getString("channelId") ?: ChannelEntity.DEFAULT_CHANNEL_ID
                // A missing channelId argument falls back to DEFAULT_CHANNEL_ID. An id not yet in
                // the loaded list, such as a launch id "xyz" arriving before channels load, gets
                // the default entity with its id replaced by "xyz", so every callback still
                // targets "xyz".
                val activeChannel = channels.find { it.id == channelId }
                    ?: ChannelEntity.defaultPrimary().copy(id = channelId)
                // The filter reruns only when the posts list or the id changes, not on
                // recompositions caused by the other collected flows.
                val channelPosts = remember(posts, channelId) {
                    posts.filter { it.channelId == channelId }
                }
                // Any entry for this id counts as unlocked, whatever its stored value.
                val isChannelUnlocked = unlockedChannelPasscodes.containsKey(channelId)

                // onSync and onForceSync differ only in showFeedback, which is false for the
                // first and true for the second.
                HiddenChannelScreen(
                    channel = activeChannel,
                    posts = channelPosts,
                    isSyncing = isSyncing,
                    readerTextSize = readerTextSize,
                    isChannelUnlocked = isChannelUnlocked,
                    channelAuthError = channelAuthError,
                    isVerifyingChannelPasscode = isVerifyingChannelPasscode,
                    lockoutRemainingSeconds = lockoutRemainingSeconds,
                    onNavigateBack = { navController.popBackStack() },
                    onSync = {
                        viewModel.syncChannelOnDemand(channelId, showFeedback = false)
                    },
                    onFollow = {
                        viewModel.toggleFollowChannel(activeChannel)
                    },
                    onMute = {
                        viewModel.toggleChannelMuted(activeChannel)
                    },
                    onForceSync = {
                        viewModel.syncChannelOnDemand(channelId, showFeedback = true)
                    },
                    onMarkAsRead = {
                        viewModel.markChannelPostsRead(channelId)
                    },
                    onOpenChannelLink = { link ->
                        viewModel.openChannelByLink(link)
                    },
                    onVerifyChannelAdminPasscode = { attemptedPasscode ->
                        viewModel.verifyAndUnlockChannelAdmin(channelId, attemptedPasscode)
                    },
                    onClearChannelAdminAuthError = { viewModel.clearChannelAuthError() },
                    onCreateChannelPost = { content ->
                        viewModel.publishChannelAdminPost(channelId, content)
                    },
                    onDeleteChannelPost = { postId ->
                        viewModel.deleteChannelAdminPost(channelId, postId)
                    },
                    onUpdateChannelPasscode = { newPasscode ->
                        viewModel.changeChannelPasscode(channelId, newPasscode)
                    },
                    onUpdateChannelAvatar = { avatarUrl ->
                        viewModel.updateChannelAvatar(channelId, avatarUrl)
                    },
                    onLockChannelAdmin = {
                        viewModel.lockChannelAdmin(channelId)
                    },
                    onShowSnackbar = { msg ->
                        coroutineScope.launch {
                            // As on Explore, the message is queued through the shared host and
                            // cancelled if this composable leaves the composition.
                            snackbarHostState.showSnackbar(msg)
                        }
                    },
                    onToggleBookmark = { post ->
                        viewModel.toggleBookmark(post)
                    }
                )
            }

            // Settings
            composable(WorkChatRoutes.SETTINGS) {
                // The passcode dialog flag is owned by this function. The screen reads it and
                // changes it only through onShowPasscodeDialogChange.
                SettingsScreen(
                    notificationsEnabled = notificationsEnabled,
                    themePreference = themePreference,
                    readerTextSize = readerTextSize,
                    adminAuthError = adminAuthError,
                    isVerifyingPin = isVerifyingPin,
                    lockoutRemainingSeconds = lockoutRemainingSeconds,
                    showPasscodeDialog = showPasscodeDialog,
                    onShowPasscodeDialogChange = { showPasscodeDialog = it },
                    onNavigateBack = {
                        navController.navigate(WorkChatRoutes.UPDATES) {
                            // Non-inclusive, so everything above Updates is popped and Updates
                            // itself stays. Together with launchSingleTop, the existing Updates
                            // entry is reused instead of a new one being pushed.
                            popUpTo(WorkChatRoutes.UPDATES) { inclusive = false }
                            launchSingleTop = true
                        }
                    },
                    onToggleNotifications = { isEnabled ->
                        viewModel.setNotificationsEnabled(isEnabled)
                    },
                    onChangeTheme = { pref ->
                        viewModel.setThemePreference(pref)
                    },
                    onChangeTextSize = { size ->
                        viewModel.setReaderTextSize(size)
                    },
                    onVerifyAdminPasscode = { attempt ->
                        viewModel.verifyAndUnlockAdmin(attempt)
                    },
                    onClearAdminAuthError = {
                        viewModel.clearAdminAuthError()
                    }
                )
            }

            // Admin console
            composable(WorkChatRoutes.ADMIN_CONSOLE) {
                // The two exit actions differ: onNavigateBack only pops the route, while
                // onLockAdminConsole only calls exitAdminConsole and does no navigation here.
                AdminConsoleScreen(
                    channels = channels,
                    posts = posts,
                    appConfig = appConfig,
                    onNavigateBack = { navController.popBackStack() },
                    onLockAdminConsole = {
                        viewModel.exitAdminConsole()
                    },
                    onAddChannel = { username, name, description, passcode, avatarUrl, isVerified ->
                        viewModel.superCreateChannel(username, name, description, passcode, avatarUrl, isVerified)
                    },
                    onUpdateChannelAvatar = { channelId, avatarUrl ->
                        viewModel.superUpdateChannelAvatar(channelId, avatarUrl)
                    },
                    onResetChannelPasscode = { channelId, newPasscode ->
                        viewModel.superResetChannelPasscode(channelId, newPasscode)
                    },
                    onDeleteChannel = { id ->
                        viewModel.superDeleteChannel(id)
                    },
                    onPublishPost = { channelId, content ->
                        viewModel.publishPost(channelId, content)
                    },
                    onDeletePost = { channelId, postId ->
                        viewModel.deletePost(channelId, postId)
                    },
                    onUpdateAppConfig = { code, url ->
                        viewModel.updateForceUpdateConfig(code, url)
                    },
                    onUpdateAdminPin = { newPin ->
                        viewModel.updateAdminPin(newPin)
                    }
                )
            }
        }
    }

    // Block the app with a force-update dialog, except on the admin console
    if (forceUpdateRequired && currentRoute != WorkChatRoutes.ADMIN_CONSOLE) {
        // The dialog is composed after the Scaffold, so it is drawn above it. The route is checked
        // on each recomposition, so the dialog goes away while the admin console is on top and
        // comes back once the console is popped.
        ForceUpdateBlockingDialog(
            requiredVersionCode = appConfig.minVersionCode,
            updateUrl = appConfig.updateUrl
        )
    }
}
