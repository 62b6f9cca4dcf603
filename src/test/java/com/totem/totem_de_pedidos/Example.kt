package com.totem.totem_de_pedidos

import android.hardware.usb.UsbDevice
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start: MainActivity under Robolectric, with the Dart side's calls read from the file named by
 * -Dcalls (example/calls.txt when not given), one a line: `<channel> <method> [JSON arguments]`.
 * Lines starting with `!` are the system's part: `!device-owner`, `!usb <vendorId> <productId>`,
 * `!grant-usb`, `!deny-usb`. Each reply is printed when it comes, then what the printer received.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val activity = startActivity()
        var device: UsbDevice? = null
        for (line in File(System.getProperty("calls", "example/calls.txt")).readLines()) {
            val words = line.trim().split(Regex("\\s+"), 3)
            when (words[0]) {
                "" -> continue
                "!device-owner" -> makeDeviceOwner(activity)
                "!usb" -> device = plugIn(activity, words[1].toInt(), words[2].toInt(), permission = false)
                "!grant-usb", "!deny-usb" -> answerPermission(activity, device!!, words[0] == "!grant-usb")
                else -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = words.getOrNull(2)?.let { plain(JSONObject(it)) } as Map<String, Any?>?
                    call(activity, words[0], words[1], args, Answer { println("$line -> $it") })
                }
            }
            val bytes = printed(activity)
            if (bytes.isNotEmpty()) println("  printer received: ${bytes.joinToString(" ")}")
        }
    }
}
