package com.totem.totem_de_pedidos

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

// The Dart side's and the system's part, for the example and the tests.

/** What a method call was answered; [onDone] runs when the answer comes. */
class Answer(private val onDone: (Answer) -> Unit = {}) : MethodChannel.Result {
    var done = false
    var value: Any? = null
    var code: String? = null
    var notImplemented = false

    override fun success(result: Any?) = finish { value = result }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = finish {
        code = errorCode
        value = errorMessage
    }

    override fun notImplemented() = finish { notImplemented = true }

    private fun finish(set: () -> Unit) {
        set()
        done = true
        onDone(this)
    }

    override fun toString() = when {
        !done -> "(waiting)"
        notImplemented -> "notImplemented"
        code != null -> "error $code: $value"
        else -> "success $value"
    }
}

fun startActivity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** A call of the Dart side on the channel `com.totem.totem_de_pedidos/<channel>`. */
fun call(activity: MainActivity, channel: String, method: String, args: Map<String, Any?>? = null,
         answer: Answer = Answer()): Answer {
    activity.flutterEngine.invokeMethod("com.totem.totem_de_pedidos/$channel", method, args, answer)
    return answer
}

/** JSON objects and arrays as the maps and lists the channel carries. */
fun plain(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    else -> value
}

fun makeDeviceOwner(activity: MainActivity) {
    shadowOf(activity.getSystemService(DevicePolicyManager::class.java))
        .setDeviceOwner(ComponentName(activity, TotemDeviceAdminReceiver::class.java))
}

/** An interface of [interfaceClass], with a bulk OUT endpoint or an interrupt one. */
fun usbInterface(id: Int, interfaceClass: Int, bulkOut: Boolean = true) =
    UsbInterface(id, 0, "if$id", interfaceClass, 1, 2).apply {
        val type = if (bulkOut) UsbConstants.USB_ENDPOINT_XFER_BULK else UsbConstants.USB_ENDPOINT_XFER_INT
        setEndpoints(arrayOf(UsbEndpoint(0x01 + id, type, 512, 0)))
    }

fun usbDevice(vendorId: Int, productId: Int, vararg interfaces: UsbInterface): UsbDevice {
    val configuration = UsbConfiguration(1, "default", 0, 50)
    configuration.setInterfaces(interfaces)
    return UsbDevice.Builder("/dev/bus/usb/001/%03d".format(productId % 1000), vendorId, productId, 0, 0, 0,
        "Totem", "Printer", "1.0", arrayOf(configuration), "S$productId", false, false, false, false, false)
        .build(IUsbSerialReader.Default())
}

/** Plugs in a device with one interface of [interfaceClass] holding a bulk OUT endpoint, or not. */
fun plugIn(activity: MainActivity, vendorId: Int, productId: Int, permission: Boolean,
           interfaceClass: Int = UsbConstants.USB_CLASS_PRINTER, bulkOut: Boolean = true): UsbDevice {
    val device = usbDevice(vendorId, productId, usbInterface(0, interfaceClass, bulkOut))
    shadowOf(activity.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, permission)
    return device
}

/** The system's answer to a pending permission request, as the user gives it. */
fun answerPermission(activity: MainActivity, device: UsbDevice, granted: Boolean) {
    if (granted) shadowOf(activity.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
    activity.sendBroadcast(Intent(MainActivity.USB_PERMISSION).setPackage(activity.packageName)
        .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    shadowOf(Looper.getMainLooper()).idle()
}

/** The bytes the printer has received and not yet read. */
fun printed(activity: MainActivity): ByteArray {
    val connection = activity.usbPrinterHelper.second as UsbDeviceConnection? ?: return byteArrayOf()
    val stream = shadowOf(connection).outgoingDataStream
    return stream.readNBytes(stream.available())
}
