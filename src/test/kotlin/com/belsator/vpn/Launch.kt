/*
 * Launches MainActivity once and only reports what it sees, with no assertions. The update server,
 * when given, is started before the launch so that the check Update makes on start can reach it.
 * The test prints every text node, renders the decor view to a PNG, and then waits for that check
 * before printing the notifications it posted.
 */
package com.belsator.vpn

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.UpdateServer

/**
 * The app's start under Robolectric, its host here (README): launches MainActivity, prints the texts on
 * screen and saves the window to target/screen.png. With -Dupdate=<version.json text>, the stand-in
 * update server serves it as https://updates.example/version.json and the update notice is printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    /**
     * The rule is empty because ActivityScenario starts the activity itself. The rule only
     * supplies waitForIdle and runOnUiThread.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val server = System.getProperty("update")?.let { UpdateServer(mapOf("updates.example" to it)) }
        lateinit var window: View
        // The decor view is captured inside onActivity, where the activity is on hand. It is drawn
        // later, after the UI is idle.
        ActivityScenario.launch(MainActivity::class.java).onActivity { window = it.window.decorView }
        rule.waitForIdle()
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .forEach { println(it.config[SemanticsProperties.Text].joinToString()) }
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        // The view is drawn on the UI thread, which owns the view tree. The bitmap has the view's
        // measured size.
        rule.runOnUiThread { window.draw(Canvas(bitmap)) }
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved target/screen.png")
        if (server == null) return
        // This polls up to 100 times at 100 ms, about ten seconds at most, for the background
        // check to publish a result. Once a result is there, the loop keeps counting but stops
        // sleeping.
        repeat(100) { if (Update.available.value == null) Thread.sleep(100) }
        println("update: ${Update.available.value}")
        val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        shadowOf(nm).allNotifications.forEach {
            println("notice: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} / ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        server.close()
    }
}
