package com.totem.totem_de_pedidos

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ApkInstallTest {
    private val activity = startActivity()

    private fun install(path: String?) = call(activity, "apk_installer", "installApk", mapOf("path" to path))

    @Test
    fun installsTheApkThroughACommittedSession() {
        val apk = File.createTempFile("totem", ".apk").apply { writeBytes(byteArrayOf(80, 75, 3, 4)); deleteOnExit() }
        val answer = install(apk.path)
        assertTrue(answer.done)
        assertNull(answer.code)
        val installer = activity.packageManager.packageInstaller
        val session = installer.allSessions.single()
        // The session's status reaches the app through the PendingIntent given at commit.
        shadowOf(installer).setSessionSucceeds(session.sessionId)
        ShadowLooper.idleMainLooper()
        assertEquals(MainActivity.INSTALL_STATUS, shadowOf(activity.application).broadcastIntents.last().action)
    }

    @Test
    fun badPathsAreReported() {
        assertEquals("install_failed", install("/no/such/app.apk").code)
        assertEquals("invalid_path", install("  ").code)
        assertEquals("invalid_path", install(null).code)
        assertTrue(call(activity, "apk_installer", "uninstall").notImplemented)
    }
}
