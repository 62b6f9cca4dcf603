/*
 * Drives the "kiosk" channel of a Robolectric activity and checks both the map each call answers
 * and the effects on the device: lock task state, the keep-screen-on flag, system bar behavior and
 * screen orientation. Each test gets a fresh activity, and only tests that call makeDeviceOwner
 * run with device ownership. Without ownership, enterKiosk still answers success but refuses lock
 * task.
 */
package com.totem.totem_de_pedidos

import android.app.ActivityManager
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.WindowInsetsController
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KioskTest {
    private val activity = startActivity()

    /**
     * Only calls that answer a map go through status; the boolean queries read call(...).value
     * directly.
     */
    private fun status(method: String) = call(activity, "kiosk", method).value as Map<*, *>

    private fun lockTaskState() = activity.getSystemService(ActivityManager::class.java)!!.lockTaskModeState

    /**
     * Masking keeps just FLAG_KEEP_SCREEN_ON, so any other window flags don't matter: nonzero
     * means set, 0 means cleared.
     */
    private fun flags() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON

    @Test
    fun deviceOwnerEntersAndLeavesKioskMode() {
        makeDeviceOwner(activity)

        val entered = status("enterKiosk")
        assertEquals(mapOf("success" to true, "lockTaskActive" to true, "isDeviceOwner" to true,
            "lockTaskPermitted" to true, "message" to null), entered)
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskState())
        assertTrue(flags() != 0)
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            activity.window.insetsController!!.systemBarsBehavior)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals(true, status("getStatus")["lockTaskActive"])

        val left = status("exitKiosk")
        assertEquals(false, left["lockTaskActive"])
        assertEquals(true, left["success"])
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState())
        assertEquals(0, flags())
        // The main looper is idled before the orientation check, so the reset to unspecified is
        // expected only after queued main-thread work has run.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        assertEquals(false, status("getStatus")["lockTaskActive"])
    }

    @Test
    fun withoutDeviceOwnerLockTaskIsRefused() {
        val entered = status("enterKiosk")
        assertEquals(true, entered["success"])
        assertEquals(false, entered["lockTaskPermitted"])
        assertEquals(false, entered["lockTaskActive"])
        // The Portuguese message is matched exactly, so any change to that text breaks this test.
        assertEquals("Lock Task não autorizado para este dispositivo", entered["message"])
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState())
    }

    @Test
    fun queriesAnswerBooleansAndUnknownMethodsAreNotImplemented() {
        assertEquals(false, call(activity, "kiosk", "isDeviceOwner").value)
        assertEquals(false, call(activity, "kiosk", "isLockTaskPermitted").value)
        makeDeviceOwner(activity)
        assertEquals(true, call(activity, "kiosk", "isDeviceOwner").value)
        status("enterKiosk")
        // isLockTaskPermitted is asserted true only after enterKiosk, not straight after ownership
        // is granted.
        assertEquals(true, call(activity, "kiosk", "isLockTaskPermitted").value)
        // A method name the handler does not know, such as reboot, answers notImplemented.
        assertTrue(call(activity, "kiosk", "reboot").notImplemented)
        assertFalse(call(activity, "kiosk", "getStatus").notImplemented)
    }
}
