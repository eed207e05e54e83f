/*
 * Drives the connect button through consent, service start and disconnect, checking VpnState and
 * the texts on screen. The app only asks the system to start SubVpnService. runService() takes
 * that intent from the shadow application and runs the service's create and startCommand.
 * VpnBuilderShadow makes establish() give a real pipe end while consent is held, and null
 * otherwise.
 */
package com.belsator.vpn

import android.app.Activity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import stubs.VpnBuilderShadow

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun off() {
        // VpnState is a single object for the whole process, so each test resets it. The two reads
        // below use up the permission request made on opening, so later asserts see only what a
        // tap starts.
        VpnState.status.value = Status.OFF
        VpnState.error.value = null
        rule.waitForIdle()
        shadowOf(rule.activity).nextStartedActivityForResult // the notification permission's request
        shadowOf(rule.activity).nextStartedActivity
    }

    private fun tap() = rule.onNode(hasClickAction()).performClick()

    /** Does what the system does with the intent that the app started the service with. */
    private fun runService(): ServiceController<SubVpnService> {
        // nextStartedService removes the intent it returns, so a later call sees only services
        // started after this one.
        val service = Robolectric.buildService(SubVpnService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        // The service sets its status from a worker thread. Waiting until the status leaves
        // CONNECTING covers both ON and the failure path.
        rule.waitUntil(5000) { VpnState.status.value != Status.CONNECTING }
        return service
    }

    private fun connect(): ServiceController<SubVpnService> {
        // A null prepare result means consent is already held, so the tap starts the service
        // without a consent screen.
        ShadowVpnService.setPrepareResult(null)
        tap()
        return runService()
    }

    @Test
    fun consentScreenThenConnectedWithTimer() {
        tap()
        val consent = shadowOf(rule.activity).nextStartedActivityForResult
        ShadowVpnService.setPrepareResult(null) // the user agreed
        shadowOf(rule.activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        rule.onNodeWithText("Подключение…").assertIsDisplayed()
        runService()
        assertEquals(Status.ON, VpnState.status.value)
        rule.onNodeWithText("Подключено").assertIsDisplayed()
        VpnState.connectedAt = SystemClock.elapsedRealtime() - 3_725_000
        // a second later the timer shows 3726 s since connectedAt
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The looper and the compose test clock are moved separately, so both must advance by the
        // same second.
        rule.mainClock.advanceTimeBy(1000)
        // 3,725,000 ms plus one second is 3726 s, which is 1 h, 2 min and 6 s.
        rule.onNodeWithText("01:02:06").assertIsDisplayed()
    }

    @Test
    fun consentRefusedStartsNothing() {
        tap()
        val consent = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        rule.onNodeWithText("Отключено").assertIsDisplayed()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun consentHeldStartsAtOnce() {
        ShadowVpnService.setPrepareResult(null)
        tap()
        assertNull(shadowOf(rule.activity).nextStartedActivity)
        assertEquals(Status.CONNECTING, VpnState.status.value)
        assertEquals(SubVpnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        tap() // ignored while connecting
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun tapWhileOnDisconnects() {
        val service = connect()
        val tun = VpnBuilderShadow.established!!
        tap()
        // The tap only sends the stop intent. Passing it to the same service as start 2 runs
        // disconnect().
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        rule.onNodeWithText("Отключено").assertIsDisplayed()
        // Closing the ParcelFileDescriptor invalidates its descriptor, which shows the interface
        // was closed.
        assertFalse(tun.fileDescriptor.valid())
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        assertTrue(shadowOf(service.get()).notificationShouldRemoved)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun noConsentEndsOffWithTheError() {
        // The test relies on prepare() not returning null here, so establish() gives null and the
        // service takes its failure path.
        SubVpnService.start(rule.activity)
        val service = runService()
        assertEquals(Status.OFF, VpnState.status.value)
        rule.onNodeWithText("Не удалось включить VPN").assertIsDisplayed()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }
}
