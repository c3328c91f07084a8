package com.example

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Not a test (surefire's default patterns skip it): tools/run.sh starts the app through it against
 * a running backend stand-in and prints the texts of the first screen.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun printFirstScreen() {
        compose.waitUntil(20_000) { compose.onAllNodesWithText("WohChat").fetchSemanticsNodes().isNotEmpty() }
        Thread.sleep(2_000)
        compose.waitForIdle()
        val root = compose.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().first()
        fun texts(node: androidx.compose.ui.semantics.SemanticsNode): List<String> =
            listOfNotNull(
                node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "[$it]" },
            ) + node.children.flatMap(::texts)
        println("First screen of ${compose.activity.getString(R.string.app_name)}:")
        texts(root).forEach { println("  $it") }
    }
}
