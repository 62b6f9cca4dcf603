/*
 * Tests the "usb_printer" channel and KeyStateHolder, the helper that activity.usbPrinterHelper
 * exposes, on Robolectric with simulated USB devices. The tests cover listing devices, connecting
 * with and without a granted permission, and the bytes that printRaw, feed and cut send. They also
 * check choosing a bulk-out interface and splitting bulk writes. printed(activity) gives only the
 * bytes sent since its previous read, so each assertion sees one command's output.
 */
package com.totem.totem_de_pedidos

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import app.util.KeyStateHolder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsbPrinterTest {
    private val activity = startActivity()

    private fun usb(method: String, args: Map<String, Any?>? = null) = call(activity, "usb_printer", method, args)

    private fun connect(vendorId: Int, productId: Int) = usb("connectUsb", mapOf("vendorId" to vendorId, "productId" to productId))

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun printsOnAConnectedPrinter() {
        plugIn(activity, 1208, 514, permission = true)
        plugIn(activity, 1133, 49271, permission = true, interfaceClass = UsbConstants.USB_CLASS_HID, bulkOut = false)
        val devices = usb("listUsbDevices").value as List<*>
        // The devices are compared as a set, so listing order doesn't matter. The second device, a
        // HID interface with no bulk-out endpoint, is reported with isPrinter false.
        assertEquals(setOf(
            mapOf("vendorId" to 1208, "productId" to 514, "deviceName" to "/dev/bus/usb/001/514", "isPrinter" to true),
            mapOf("vendorId" to 1133, "productId" to 49271, "deviceName" to "/dev/bus/usb/001/271", "isPrinter" to false),
        ), devices.toSet())

        assertEquals(mapOf("connected" to true), connect(1208, 514).value)
        assertTrue(usb("printRaw", mapOf("data" to listOf(27, 64, 72, 105))).done)
        assertArrayEquals(bytes(27, 64, 72, 105), printed(activity))
        usb("feed", mapOf("lines" to 2))
        assertArrayEquals(bytes(10, 10), printed(activity))
        // With no lines argument, feed sends three line feeds.
        usb("feed")
        assertArrayEquals(bytes(10, 10, 10), printed(activity))
        usb("cut")
        assertArrayEquals(bytes(29, 86, 0), printed(activity))
        // printRaw without data is refused with INVALID_ARGUMENT even while a printer is
        // connected.
        assertEquals("INVALID_ARGUMENT", usb("printRaw").code)

        usb("disconnectUsb")
        assertNull(activity.usbPrinterHelper.second)
        // After disconnecting, printRaw fails with PRINT_FAILED, yet feed still completes, so feed
        // reports no write failure.
        assertEquals("PRINT_FAILED", usb("printRaw", mapOf("data" to listOf(65))).code)
        assertTrue(usb("feed").done)
        // Connecting to ids that match no plugged-in device answers connected false, not an error.
        assertEquals(mapOf("connected" to false), connect(1, 2).value)
        assertTrue(usb("print").notImplemented)
    }

    @Test
    fun connectWithoutPermissionWaitsForTheUsersAnswer() {
        val device = plugIn(activity, 1208, 514, permission = false)
        val granted = connect(1208, 514)
        // Without permission, connectUsb leaves its result pending until the user's answer
        // arrives; a denial then answers connected false.
        assertFalse(granted.done)
        answerPermission(activity, device, true)
        assertEquals(mapOf("connected" to true), granted.value)

        val other = plugIn(activity, 1208, 515, permission = false)
        val denied = connect(1208, 515)
        answerPermission(activity, other, false)
        assertEquals(mapOf("connected" to false), denied.value)
    }

    @Test
    fun findBulkOutInterfacePrefersAPrinterThenTheEarliest() {
        val hid = usbInterface(0, UsbConstants.USB_CLASS_HID)
        val vendor = usbInterface(1, UsbConstants.USB_CLASS_VENDOR_SPEC)
        val printer = usbInterface(2, UsbConstants.USB_CLASS_PRINTER)
        val noBulk = usbInterface(3, UsbConstants.USB_CLASS_PRINTER, bulkOut = false)
        // A printer-class interface wins even when listed last. If none has a bulk-out endpoint,
        // the earliest interface that has one is taken (hid here), and null comes back when no
        // interface qualifies.
        assertEquals(printer, KeyStateHolder.findBulkOutInterface(usbDevice(1, 1, hid, vendor, printer))!!.first)
        assertEquals(hid, KeyStateHolder.findBulkOutInterface(usbDevice(1, 2, noBulk, hid, vendor))!!.first)
        assertNull(KeyStateHolder.findBulkOutInterface(usbDevice(1, 3, noBulk)))
    }

    @Test
    fun requestDeviceFailsWithoutPermissionOrBulkEndpoint() {
        val helper = activity.usbPrinterHelper
        // The request fails without permission, and also without a bulk-out endpoint; a failed
        // request leaves no connection in second.
        assertFalse(helper.requestDevice(plugIn(activity, 1, 1, permission = false)))
        assertFalse(helper.requestDevice(plugIn(activity, 1, 2, permission = true, bulkOut = false)))
        assertNull(helper.second)
        assertTrue(helper.requestDevice(plugIn(activity, 1, 3, permission = true)))
    }

    /** A connection that takes at most [most] bytes a transfer. */
    private class Pipe(device: UsbDevice, val most: Int) : UsbDeviceConnection(device) {
        val sent = ArrayList<Int>()

        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
            // Records how many bytes each transfer took and reports that count back, so a short
            // send can be simulated.
            sent += minOf(length, most)
            return minOf(length, most)
        }
    }

    /**
     * The helper is given a connection in second and an endpoint in fourth directly, with no
     * device request.
     */
    private fun writer(most: Int) = KeyStateHolder().apply {
        second = Pipe(usbDevice(1, 1), most)
        fourth = usbInterface(0, UsbConstants.USB_CLASS_PRINTER).getEndpoint(0)
    }

    @Test
    fun writeBulkSendsChunksAndResumesShortSends() {
        val full = writer(Int.MAX_VALUE)
        assertTrue(full.writeBulk(ByteArray(40000)))
        // With no cap, 40000 bytes go out as 16384 + 16384 + 7232, so each transfer asks for at
        // most 16384 bytes.
        assertEquals(listOf(16384, 16384, 7232), (full.second as Pipe).sent)

        val short = writer(15000)
        assertTrue(short.writeBulk(ByteArray(40000)))
        // When each transfer takes only 15000 bytes, the next one resumes after them: 40000 →
        // 25000 left → 10000 left, sent as 15000, 15000, 10000.
        assertEquals(listOf(15000, 15000, 10000), (short.second as Pipe).sent)

        // A transfer that takes 0 bytes makes the write fail, while an empty array succeeds; a
        // helper with no connection fails.
        assertFalse(writer(0).writeBulk(bytes(1)))
        assertTrue(writer(0).writeBulk(ByteArray(0)))
        assertFalse(KeyStateHolder().writeBulk(bytes(1)))
    }
}
