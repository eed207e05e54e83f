/*
 * Runs Update.check against UpdateServer, then checks what the check publishes in Update.available
 * and which notifications it posts. check() serves the given bodies, runs one check and joins the
 * threads it spawned, so results are read only after the check has finished. Each test starts with
 * available cleared.
 */
package com.belsator.vpn

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.UpdateServer

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule
    val rule = createEmptyComposeRule() // keeps the screen's endless animation from stalling the launch
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)
    private val notices = shadowOf(manager)

    @Before
    fun nothingFound() {
        Update.available.value = null
    }

    /**
     * Builds a version.json body. The tests expect code 14 to give nothing and code 15 to count as
     * newer.
     */
    private fun json(code: Int, name: String = "1.5", url: String = "https://updates.example/belsator.apk") =
        """{"android":{"code":$code,"name":"$name","url":"$url"}}"""

    /** Update.check as the app calls it, with the sources serving these version.json; waits for its thread. */
    private fun check(mirror: String?, updates: String? = null): Update.Info? {
        // A null body leaves that host out, so the server answers 404 there. This is how a failing
        // source is made.
        val served = mapOf("mirror.example" to mirror, "updates.example" to updates).filterValues { it != null }
        UpdateServer(served.mapValues { it.value!! }).use {
            // New threads with the default Thread- name are taken to be the check's workers. Each
            // one is joined for up to 20 s, so a hang ends the wait rather than the run.
            val before = Thread.getAllStackTraces().keys
            Update.check(app, notify = true)
            (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Thread-") }.forEach { it.join(20_000) }
        }
        return Update.available.value
    }

    @Test
    fun theAppsStartFindsANewerCodeAndAnnouncesIt() {
        UpdateServer(mapOf("mirror.example" to json(15))).use {
            ActivityScenario.launch(MainActivity::class.java)
            // Waits up to about ten seconds for the launch's own check to post its notice. The
            // wait is inside use, so the server is still up while it runs.
            repeat(100) { if (notices.size() == 0) Thread.sleep(100) }
        }
        assertEquals(Update.Info("1.5", "https://updates.example/belsator.apk"), Update.available.value)
        val notice = notices.allNotifications.single()
        assertTrue(notice.extras.getCharSequence(Notification.EXTRA_TEXT)!!.contains("1.5"))
    }

    @Test
    fun whatIsNoUpdateGivesNothing() {
        assertNull(check(json(14)))
        // A newer code with a download link on another host still gives nothing.
        assertNull(check(json(15, url = "https://elsewhere.example/belsator.apk")))
        assertNull(check("""{"android":{"name":"1.5"}}"""))
        assertEquals(0, notices.size())
    }

    @Test
    fun aSourceThatFailsGivesWayToTheNext() {
        assertEquals("https://mirror.example/b.apk", check(null, json(15, url = "https://mirror.example/b.apk"))?.url)
    }

    @Test
    fun theSameNameIsAnnouncedOnceADay() {
        check(json(15))
        // cancelAll clears the shown notices, so a zero count after the second check means no new
        // notice was posted for name 1.5. The new name 1.6 is posted at once.
        manager.cancelAll()
        check(json(15))
        assertEquals(0, notices.size())
        check(json(16, name = "1.6"))
        assertEquals(1, notices.size())
    }

    @Test
    fun theNoticeAndOpenViewTheDownloadLink() {
        check(json(15))
        val view = shadowOf(notices.allNotifications.single().contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("https://updates.example/belsator.apk"), view.data)
        Update.open(app, Update.Info("1.5", "https://updates.example/belsator.apk"))
        assertEquals(view.data, shadowOf(app).nextStartedActivity.data)
        // With no activity able to handle the link, the last open() must return without throwing.
        shadowOf(app).checkActivities(true) // no app handles the link now
        Update.open(app, Update.Info("1.5", "https://updates.example/belsator.apk"))
    }
}
