package com.example.ui

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.BackendStandInRule
import com.example.BackendStandInRule.Companion.ADMIN_PIN
import com.example.BackendStandInRule.Companion.WOHCHAT_PASSCODE
import com.example.MainActivity
import com.example.WorkChatAppGraph
import com.example.data.local.ReaderTextSize
import com.example.data.local.ThemePreference
import com.example.data.local.WorkChatDatabase
import com.example.data.model.PostEntity
import com.example.data.remote.SupabaseRestClient
import com.example.notifications.WorkChatNotificationHelper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Each job as a person does it: MainActivity started, the backend stand-in behind it. */
@RunWith(RobolectricTestRunner::class)
class ScreenJobsTest {
    @get:Rule(order = 0) val backend = BackendStandInRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val remote = SupabaseRestClient()
    private val repository get() = WorkChatAppGraph.getRepository(context)

    /**
     * When a link is given it becomes the intent's data, the way a deep link or a tapped URL would
     * arrive.
     */
    private fun launch(link: String? = null): ActivityScenario<MainActivity> =
        ActivityScenario.launch(Intent(context, MainActivity::class.java).apply { link?.let { data = Uri.parse(it) } })

    /**
     * Substring match, so a check can name part of a longer text such as a snackbar or a post
     * body.
     */
    private fun nodes(text: String): SemanticsNodeInteractionCollection =
        compose.onAllNodesWithText(text, substring = true)

    /** Lets the main looper and the background work run until [condition] holds. */
    private fun eventually(condition: () -> Boolean) {
        // Fifteen seconds; on timeout the failure message carries a dump of every root's semantics
        // tree to show what was on screen.
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) {
                "condition not met in 15 s on:\n" + compose.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE)
            }
            // Moves the UI's clock on too, so a shown snackbar times out and the next one shows.
            compose.mainClock.advanceTimeBy(100)
            // Real time for the background threads, while the UI clock moves 100 ms per round.
            Thread.sleep(50)
        }
    }

    private fun waitFor(text: String) = eventually { nodes(text).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForDescription(description: String) =
        eventually { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Unlike waitFor, the wait and the lookup here need the whole text to match, and
     * onNodeWithText fails if more than one node matches.
     */
    private fun clickText(text: String) {
        eventually { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        // performScrollTo fails when the node has no scrollable parent, and runCatching lets the
        // click go ahead anyway.
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    }

    /**
     * Sets the field's text through its semantics, without focus: a focused field raises the
     * keyboard, whose insets keep Robolectric's dialog windows relaying out forever.
     */
    private fun typeInto(label: String, value: String) {
        eventually { nodes(label).fetchSemanticsNodes().isNotEmpty() }
        // The label is matched by substring, so a prefix such as "Passcode (" is enough to pick
        // the field.
        compose.onNodeWithText(label, substring = true)
            .apply { runCatching { performScrollTo() } }
            .performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(value)) }
    }

    private fun openChannel(id: String) {
        // Channels are found by a test tag built from the channel id, not by their shown name.
        eventually { compose.onAllNodes(hasTestTag("updates_channel_$id")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("updates_channel_$id").performClick()
    }

    @Test fun startOpensUpdatesWithTheDefaultChannelAfterTheStartupSync() {
        launch()
        waitFor("Updates")
        waitFor("WohChat")
        // The startup sync follows the default channel on the backend, so its follower count
        // reaches 1 with no user action.
        eventually { runBlocking { remote.fetchAppConfig().getOrThrow().followerCount } == 1L }
        // Startup must post no alerts, even for the channel it has just followed.
        assertEquals(0, shadowOf(context.getSystemService(NotificationManager::class.java)!!).allNotifications.size)
    }

    @Test fun exploreRefreshSearchFollowAndMute() {
        runBlocking { remote.superCreateChannel(ADMIN_PIN, "news", "News Desk", "", "news-channel-passcode", true).getOrThrow() }
        launch()
        compose.onNodeWithTag("nav_explore").performClick()
        waitFor("News Desk")
        // Searching "@news" narrows Explore to the channel created above, so the single Follow
        // button belongs to it.
        compose.onNodeWithTag("explore_search").performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("@news")) }
        compose.onNodeWithText("Follow").performClick()
        waitFor("Following News Desk")
        eventually { runBlocking { remote.fetchChannelByUsernameOrId("news").getOrThrow().channels.single().followerCount } == 1L }
        compose.onNodeWithContentDescription("Mute channel").performClick()
        waitFor("Alerts muted for News Desk")

        compose.onNodeWithContentDescription("Refresh").performClick()
        waitFor("Up to date")
        backend.stop()
        compose.onNodeWithContentDescription("Refresh").performClick()
        waitFor("Unable to refresh right now")
    }

    @Test fun channelAdminUnlocksPublishesAndLocks() {
        launch()
        openChannel("wohchat")
        compose.onNodeWithContentDescription("Unlock channel admin").performClick()
        typeInto("Channel passcode", "not-the-passcode")
        clickText("Unlock")
        // The message is checked after one wrong passcode, when it reports 2 attempts left.
        waitFor("Incorrect channel passcode. 2 attempt(s) left before cooldown.")

        typeInto("Channel passcode", WOHCHAT_PASSCODE)
        clickText("Unlock")
        typeInto("Write a post for @wohchat", "Freshly published admin news")
        clickText("Publish")
        waitFor("Published & followers notified")
        // The published post must reach the local store for this channel, giving exactly one post.
        eventually { runBlocking { repository.observePostsForChannel("wohchat").first().size } == 1 }

        // Waits until the publish snackbar has timed out before tapping Lock; eventually advances
        // the UI clock to let it go.
        eventually { nodes("Published & followers notified").fetchSemanticsNodes().isEmpty() }
        clickText("Lock")
        waitForDescription("Unlock channel admin")
    }

    /** A taller screen shows the posts under the channel header without scrolling. */
    @Config(qualifiers = "w411dp-h891dp")
    @Test fun bookmarkedPostShowsUnderSaved() {
        // Published before launch, so the post reaches the screen through the startup sync.
        runBlocking { remote.channelPublishPost("wohchat", WOHCHAT_PASSCODE, "Worth keeping for later").getOrThrow() }
        launch()
        openChannel("wohchat")
        waitFor("keeping for later")
        // A long press opens the post's actions, which include Bookmark.
        nodes("keeping for later").onFirst().performTouchInput { longClick() }
        compose.onNodeWithText("Bookmark").performClick()
        waitFor("Post saved to bookmarks")
        compose.onNodeWithText("Saved").performClick()
        waitFor("keeping for later")
        // The one stored post must carry the bookmark flag, not only appear in the Saved list.
        eventually { runBlocking { repository.observePosts().first().single().isBookmarked } }
    }

    @Config(qualifiers = "w411dp-h891dp")
    @Test fun linkCardsOpenTheBrowserOrTheLinkedChannel() {
        runBlocking {
            remote.superCreateChannel(ADMIN_PIN, "news", "News Desk", "", "news-channel-passcode", true).getOrThrow()
            remote.channelPublishPost("wohchat", WOHCHAT_PASSCODE, "Visit https://example.org/page for details").getOrThrow()
            remote.channelPublishPost("wohchat", WOHCHAT_PASSCODE, "Follow https://downloads.example/?channel=news too").getOrThrow()
            remote.channelPublishPost("wohchat", WOHCHAT_PASSCODE, "Hello İİİİ breaking news").getOrThrow()
        }
        launch()
        openChannel("wohchat")
        // The search highlight covers the match, also after letters whose lowercase form is longer.
        typeInto("Search posts", "breaking")
        waitFor("İİİİ breaking")
        // Takes the text entry of the node that holds the dotted capitals, since a node can carry
        // several text values.
        val shown = nodes("İİİİ breaking").onFirst().fetchSemanticsNode().config[SemanticsProperties.Text].first { "İ" in it }
        // The end bound is checked first so that substring cannot throw on a span running past the
        // text.
        assertTrue(shown.spanStyles.any { it.end <= shown.length && shown.substring(it.start, it.end) == "breaking" })
        compose.onNodeWithContentDescription("Clear search").performClick()
        // A plain web link opens an outside activity whose data is the URL from the post.
        clickText("example.org")
        assertEquals("https://example.org/page", shadowOf(context as Application).nextStartedActivity.dataString)
        // A link carrying a channel parameter shows as a channel card and opens that channel in
        // the app.
        clickText("WohChat Channel (@news)")
        waitFor("News Desk")
    }

    @Test fun channelLinkOpensTheChannelOrSaysNotFound() {
        runBlocking { remote.superCreateChannel(ADMIN_PIN, "news", "News Desk", "", "news-channel-passcode", true).getOrThrow() }
        // The https form of the link is handled too; use closes the scenario before the next
        // start.
        launch("https://downloads.example/?channel=news").use { waitFor("@news") }
        // Now known locally, so often found before the nav graph is set: a few starts in a row.
        repeat(5) { launch("wohchat://open?channel=news").use { waitFor("@news") } }
        launch("wohchat://open?channel=nosuchchannel")
        // An unknown channel name in the link yields a not-found message naming it.
        waitFor("Channel @nosuchchannel not found")
    }

    @Test fun tappingAnAlertOpensItsChannel() {
        val created = runBlocking { remote.superCreateChannel(ADMIN_PIN, "news", "News Desk", "", "news-channel-passcode", true).getOrThrow() }
        launch()
        val dao = WorkChatDatabase.getInstance(context).workChatDao()
        // Waits until the sync has copied the new channel into the local database, so the alert
        // can be built from the local row.
        eventually { runBlocking { dao.getAllChannelsSnapshot() }.any { it.id == created.id } }
        val news = runBlocking { dao.getAllChannelsSnapshot() }.first { it.id == created.id }
        // Posts an alert directly through the helper rather than through a sync.
        WorkChatNotificationHelper(context).notifyNewPost(PostEntity(channelId = news.id, message = "Breaking headline"), news, true, false)
        val alert = shadowOf(context.getSystemService(NotificationManager::class.java)!!).allNotifications.single()
        // Relaunches the activity with the intent held by the alert's pending intent, as a tap on
        // it would.
        ActivityScenario.launch<MainActivity>(shadowOf(alert.contentIntent).savedIntent)
        waitFor("@news")
    }

    @Test fun settingsApplyThemeAndAlerts() {
        launch()
        compose.onNodeWithTag("nav_settings").performClick()
        clickText("Dark")
        eventually { runBlocking { repository.themePreference.first() } == ThemePreference.DARK }
        clickText("Large")
        eventually { runBlocking { repository.readerTextSize.first() } == ReaderTextSize.LARGE }
        // onNode needs exactly one match, so the settings screen must hold a single toggleable
        // node, the alerts switch.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        eventually { runBlocking { !repository.notificationsEnabled.first() } }
    }

    @Test fun consoleUnlocksWithThePinAndCreatesAChannel() {
        launch()
        compose.onNodeWithTag("nav_settings").performClick()
        clickText("Admin console")
        // Matches the console passcode field by the start of its label.
        typeInto("Passcode (", ADMIN_PIN)
        clickText("Unlock")
        waitFor("Lock console")

        typeInto("Username", "sports")
        typeInto("Name", "Sports Desk")
        typeInto("Channel Admin Passcode", "sports-channel-passcode")
        clickText("Create Channel")
        waitFor("Channel @sports created")
        eventually { runBlocking { remote.fetchChannelByUsernameOrId("sports").getOrThrow().channels.size } == 1 }

        // Lets the creation snackbar time out before switching to the Policy tab.
        eventually { nodes("Channel @sports created").fetchSemanticsNodes().isEmpty() }
        clickText("Policy")
        typeInto("Minimum version code", "5")
        clickText("Save policy")
        waitFor("Update policy saved")
        // While the console is unlocked, saving a minimum version code of 5 must not bring up the
        // update block.
        assertTrue("not on the console", nodes("Update required").fetchSemanticsNodes().isEmpty())
        clickText("Lock console")
        // Locking the console lets the saved policy take effect, and the block appears.
        waitFor("Update required")
    }

    @Test fun forceUpdateBlocksWithALinkToTheUpdate() {
        // The policy is set on the backend before launch, so the block must show at startup.
        runBlocking { remote.adminUpdateConfig(ADMIN_PIN, 5, "https://downloads.example/latest").getOrThrow() }
        launch()
        waitFor("Update required")
        compose.onNodeWithText("Update now").performClick()
        val opened = shadowOf(context as Application).nextStartedActivity
        // Update now must open the update URL stored in the policy.
        assertEquals("https://downloads.example/latest", opened.dataString)
    }
}
