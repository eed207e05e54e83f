/*
 * Checks the first screen: the texts of the disconnected state, the background colour in the day
 * and night palettes, and the notification permission request made on opening.
 */
package com.belsator.vpn

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** The colour that the screen draws at its left edge. */
    private fun background(): Int {
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        // Samples one pixel two in from the left edge at mid-height. The result is the drawn ARGB
        // value, with alpha in the top byte, as the expected constants are written.
        return bitmap.getPixel(2, view.height / 2)
    }

    @Test
    fun showsTheOffScreenInTheLightPalette() {
        for (text in listOf("BelsaTor", "личный VPN", "Отключено", "Нажмите, чтобы подключиться")) {
            rule.onNodeWithText(text).assertIsDisplayed()
        }
        assertEquals(0xFFF1F2F6.toInt(), background())
    }

    @Test
    @Config(qualifiers = "+night")
    fun nightModeGivesTheDarkPalette() {
        assertEquals(0xFF17212B.toInt(), background())
    }

    @Test
    fun asksForNotificationsWhenItOpens() {
        rule.waitForIdle()
        // waitForIdle lets the launch finish its request first. lastRequestedPermission then holds
        // the permissions the activity asked for.
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
    }
}
