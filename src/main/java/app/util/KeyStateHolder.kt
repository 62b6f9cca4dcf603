/*
 * Holds four untyped slots (first to fourth) whose meaning is set by the constructor used, and
 * each method casts them to the types it expects. One set of methods drives a USB bulk-out link:
 * requestDevice picks and claims an interface, writeBulk sends through it and closeConnection
 * releases it. Other methods turn the slots into a span-decorated string, validated MAC
 * parameters, an AEAD key, parser registrations, a message channel, or a once-only state publish.
 * Calling a method on an instance filled for another purpose fails at its first cast.
 */
package app.util

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.text.SpannableString
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import app.aead.AeadKey
import app.aead.AeadParameters
import app.aead.AeadVariant
import app.bytes.ByteSequence
import app.jobs.Completion
import app.jobs.PendingState
import app.locks.SuspendLock
import app.mac.MacOption
import app.mac.MacParameters
import app.messaging.MessageCodec
import app.messaging.MessageHandler
import app.messaging.Messenger
import app.messaging.Reply
import app.messaging.ReplyAdapter
import app.platform.PlatformSupport
import app.store.InitTask
import app.store.StoreEngine
import com.google.crypto.tink.shaded.protobuf.Diagnostics
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugin.platform.ValueHolder
import io.flutter.view.LocaleStringAttribute
import io.flutter.view.StringAttribute
import io.flutter.view.StringAttribute.StringAttributeType
import java.io.File
import java.io.Serializable
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.util.HashMap
import java.util.HashSet
import java.util.Locale

class KeyStateHolder {
    companion object {
        /**
         * Scans every interface for its first bulk OUT endpoint. A printer-class interface with
         * such an endpoint is returned at once, otherwise the first matching interface is kept.
         * For example, interface 0 (vendor class, bulk out) and interface 1 (printer class, bulk
         * out) give interface 1. Returns null when no interface has a bulk OUT endpoint.
         */
        fun findBulkOutInterface(device: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
            var fallback: Pair<UsbInterface, UsbEndpoint>? = null
            for (i in 0 until device.interfaceCount) {
                val ui = device.getInterface(i)

                val ep = (0 until ui.endpointCount)
                    .asSequence()
                    .map { ui.getEndpoint(it) }
                    .firstOrNull { it.direction == UsbConstants.USB_DIR_OUT && it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }

                if (ep != null) {
                    // Bevorzugt Drucker-Interface
                    if (ui.interfaceClass == UsbConstants.USB_CLASS_PRINTER) {
                        return Pair(ui, ep)
                    }
                    // Fallback: erstes passendes Interface merken
                    if (fallback == null) {
                        fallback = Pair(ui, ep)
                    }
                }
            }
            return fallback
        }
    }

    var first: Any? = null
    var second: Any? = null
    var third: Any? = null
    var fourth: Any? = null

    /**
     * Kind 7 fills a HashSet and two PlatformSupport instances and leaves fourth null. Any other
     * kind fills four empty HashMaps, the layout registerParser (second) and registerKeyParser
     * (fourth) expect.
     */
    constructor(kind: Int) {
        when (kind) {
            7 -> {
                val support = PlatformSupport()
                val otherSupport = PlatformSupport()
                first = HashSet<Any?>()
                second = support
                third = otherSupport
            }
            else -> {
                first = HashMap<Any?, Any?>()
                second = HashMap<Any?, Any?>()
                third = HashMap<Any?, Any?>()
                fourth = HashMap<Any?, Any?>()
            }
        }
    }

    /**
     * Copies the registry's four maps into new HashMaps, so later registrations through this
     * holder do not add entries to the registry's own maps.
     */
    constructor(registry: Registry) {
        first = HashMap(registry.serializers)
        second = HashMap(registry.parsers)
        third = HashMap(registry.keySerializers)
        fourth = HashMap(registry.keyParsers)
    }

    /**
     * Channel layout used by sendMessage and setMessageHandler: messenger, channel name, codec and
     * an optional PlatformSupport.
     */
    constructor(messenger: Messenger, channel: String, codec: MessageCodec, support: PlatformSupport?) {
        first = messenger
        second = channel
        third = codec
        fourth = support
    }

    /**
     * All slots start null. The builders then report the first field that was never set.
     */
    constructor()

    /** Span erzeugen */
    @Suppress("UNCHECKED_CAST")
    fun toSpannableString(): SpannableString? {
        // A null text yields no string at all. Attribute ranges must lie within this text, or
        // setSpan rejects them.
        val raw = first as String? ?: return null
        val ss = SpannableString(raw)

        // A) Spans aus StringAttribute (io.flutter.view)
        val attributes = second as List<StringAttribute>?
        if (attributes != null) {
            // Attribute types other than SPELLOUT and LOCALE add no span.
            for (e in attributes) {
                // A spell-out range gets a verbatim TTS span and a locale range a locale span.
                when (e.type) {
                    StringAttributeType.SPELLOUT -> {
                        ss.setSpan(TtsSpan.Builder<TtsSpan.Builder<*>>(TtsSpan.TYPE_VERBATIM).build(), e.start, e.end, 0)
                    }
                    StringAttributeType.LOCALE -> {
                        val lang = (e as LocaleStringAttribute).locale
                        ss.setSpan(LocaleSpan(Locale.forLanguageTag(lang)), e.start, e.end, 0)
                    }
                }
            }
        }

        // B) URL Span (ganze Range)
        val url = fourth as String?
        if (!url.isNullOrEmpty()) {
            // The URL and locale spans cover the whole text, from 0 to its length, in addition to
            // any per-range spans set above.
            ss.setSpan(URLSpan(url), 0, raw.length, 0)
        }

        // C) Locale Span (ganze Range)
        val locTag = third as String?
        if (!locTag.isNullOrEmpty()) {
            ss.setSpan(LocaleSpan(Locale.forLanguageTag(locTag)), 0, raw.length, 0)
        }

        return ss
    }

    /**
     * Reads key size, tag size, hash type and variant from slots one to four. Each missing field
     * goes to Diagnostics.throwSecurityError, and the method returns null if that call returns.
     * The key must be at least 16 bytes and the tag at least 10 bytes. The tag may not exceed the
     * digest length of the chosen hash. For example, key size 32, tag size 33 and SHA256 are
     * rejected because 33 > 32.
     */
    @Throws(GeneralSecurityException::class)
    fun buildParameters(): MacParameters? {
        // Fields are checked in order, and only the first missing one is reported.
        val ks = first as Int?
        if (ks == null) { Diagnostics.throwSecurityError("key size is not set"); return null }

        val ts = second as Int?
        if (ts == null) { Diagnostics.throwSecurityError("tag size is not set"); return null }

        val hf = third as MacOption?
        if (hf == null) { Diagnostics.throwSecurityError("hash type is not set"); return null }

        val vt = fourth as MacOption?
        if (vt == null) { Diagnostics.throwSecurityError("variant is not set"); return null }

        if (ks < 16) {
            throw InvalidAlgorithmParameterException(
                String.format("Invalid key size in bytes %d; must be at least 16 bytes", ks)
            )
        }
        if (ts < 10) {
            throw GeneralSecurityException(
                String.format("Invalid tag size in bytes %d; must be at least 10 bytes", ts)
            )
        }

        when (hf) {
            MacOption.SHA1 ->
                if (ts > 20) throw GeneralSecurityException(
                    String.format("Invalid tag size in bytes %d; can be at most 20 bytes for SHA1", ts)
                )
            MacOption.SHA224 ->
                if (ts > 28) throw GeneralSecurityException(
                    String.format("Invalid tag size in bytes %d; can be at most 28 bytes for SHA224", ts)
                )
            MacOption.SHA256 ->
                if (ts > 32) throw GeneralSecurityException(
                    String.format("Invalid tag size in bytes %d; can be at most 32 bytes for SHA256", ts)
                )
            MacOption.SHA384 ->
                if (ts > 48) throw GeneralSecurityException(
                    String.format("Invalid tag size in bytes %d; can be at most 48 bytes for SHA384", ts)
                )
            MacOption.SHA512 ->
                if (ts > 64) throw GeneralSecurityException(
                    String.format("Invalid tag size in bytes %d; can be at most 64 bytes for SHA512", ts)
                )
            else -> {
                Diagnostics.throwSecurityError("unknown hash type; must be SHA256, SHA384 or SHA512")
                return null
            }
        }

        return MacParameters(ks, ts, vt, hf)
    }

    /**
     * Expects parameters in first, AES and HMAC key material in second and third, and an optional
     * ID requirement in fourth. Each failed check is reported through Diagnostics and the method
     * returns null.
     */
    fun buildKey(): AeadKey? {
        val parameters = first as AeadParameters? ?: run {
            Diagnostics.throwSecurityError("Cannot build without parameters")
            return null
        }

        val aesKey = second as ValueHolder?
        val hmacKey = third as ValueHolder?
        if (aesKey == null || hmacKey == null) {
            Diagnostics.throwSecurityError("Cannot build without key material")
            return null
        }

        // The configured sizes must match the actual byte lengths of the key material, e.g.
        // aesKeySize 16 with a 32-byte AES key is rejected.
        if (parameters.aesKeySize != (aesKey.value as ByteSequence).data.size) {
            Diagnostics.throwSecurityError("AES key size mismatch")
            return null
        }
        if (parameters.hmacKeySize != (hmacKey.value as ByteSequence).data.size) {
            Diagnostics.throwSecurityError("HMAC key size mismatch")
            return null
        }
        // An ID requirement must be present exactly when the variant uses a prefix, so the two
        // checks together reject both mismatches.
        if (parameters.variant != AeadVariant.NO_PREFIX && fourth as Int? == null) {
            Diagnostics.throwSecurityError("Cannot create key without ID requirement with parameters with ID requirement")
            return null
        }
        if (parameters.variant == AeadVariant.NO_PREFIX && fourth as Int? != null) {
            Diagnostics.throwSecurityError("Cannot create key with ID requirement with parameters without ID requirement")
            return null
        }

        val outputPrefix = when (parameters.variant) {
            AeadVariant.NO_PREFIX -> {
                ByteSequence.of(byteArrayOf())
            }
            AeadVariant.ZERO_PREFIX -> {
                // Prefix is a marker byte followed by the ID as a big-endian int (ByteBuffer's
                // default order). ID 0x01020304 gives 00 01 02 03 04, five bytes.
                val idRequirementBytes = ByteBuffer.allocate(1 + 4).put(0.toByte()).putInt(fourth as Int).array()
                ByteSequence.of(idRequirementBytes)
            }
            AeadVariant.ONE_PREFIX -> {
                val idRequirementBytes = ByteBuffer.allocate(1 + 4).put(1.toByte()).putInt(fourth as Int).array()
                ByteSequence.of(idRequirementBytes)
            }
            else -> {
                Diagnostics.throwIllegalState(parameters.variant, "Unknown AesCtrHmacAeadParameters.Variant: ")
                return null
            }
        }

        return AeadKey(parameters, aesKey.value, hmacKey.value, fourth as Int?, outputPrefix)

    }

    /** Verbindung schließen */
    fun closeConnection() {
        // The interface is released before the connection is closed. An exception from the release
        // is swallowed so that close still runs.
        val connection = second as UsbDeviceConnection?
        val intf = third as UsbInterface?
        if (connection != null && intf != null) {
            try {
                connection.releaseInterface(intf)
            } catch (e: Exception) {
                // ignorieren
            }
            connection.close()
        }

        // The connection slots are cleared even if there was nothing to close. first still holds
        // the UsbManager for the next requestDevice.
        second = null
        third = null
        fourth = null
    }

    /**
     * Expects a StoreEngine in fourth and an optional task list in third. A non-empty list makes
     * the read run as an InitTask on the store's runner, and an empty or null list reads the state
     * directly. Either way the result goes into the store's cache.
     */
    suspend fun publishState() {
        val store = fourth as StoreEngine
        val tasks = third as List<*>?
        // Mit Init-Aufgaben unter dem Runner lesen, sonst direkt
        val state = if (tasks != null && !tasks.isEmpty()) {
            store.runner().run(InitTask(store, this, null))
        } else {
            StoreEngine.readState(store, false)
        }
        store.cache.update(state)
    }

    /**
     * The returned path does not depend on the PlatformSupport instance. On Android mapLibraryName
     * turns "flutter" into "libflutter.so" inside the app's private "lib" directory.
     */
    fun getLibraryFile(context: Context): File {
        // wirft, wenn keine PlatformSupport-Instanz gesetzt ist
        second as PlatformSupport
        val name = System.mapLibraryName("flutter")
        return File(context.getDir("lib", Context.MODE_PRIVATE), name)
    }

    // Formatiert die Meldung und gibt sie nur aus, wenn ein Logger gesetzt ist
    fun logFormatted(message: String, vararg args: Any?) {
        // Formatting uses Locale.US, so numbers keep the same separators on every device. The
        // string is built even when no logger is set.
        val formatted = String.format(Locale.US, message, *args)
        if (fourth as Diagnostics? != null) {
            FlutterJNI.log(formatted)
        }
    }

    /** Gerät anfordern + Interface/Endpoint merken + öffnen */
    fun requestDevice(device: UsbDevice): Boolean {
        // Any earlier connection is closed first, so a failed request leaves the holder with no
        // open connection.
        closeConnection()

        val usbManager = first as UsbManager
        if (!usbManager.hasPermission(device)) return false

        val sel = findBulkOutInterface(device) ?: return false
        // Permission, a bulk OUT endpoint and an open connection are all needed, and each missing
        // one returns false without touching the slots.
        val connection = usbManager.openDevice(device) ?: return false

        // With force set to true, claimInterface detaches a kernel driver that holds the
        // interface. Only a successful claim stores the connection, interface and endpoint that
        // writeBulk and closeConnection use.
        return if (connection.claimInterface(sel.first, true)) {
            second = connection
            third = sel.first
            fourth = sel.second
            true
        } else {
            connection.close()
            false
        }
    }

    /** Bulk-Write */
    fun writeBulk(data: ByteArray): Boolean {
        // Returns false unless requestDevice has stored a connection and an endpoint. Empty data
        // counts as success without a transfer.
        val conn = second as UsbDeviceConnection? ?: return false
        val ep = fourth as UsbEndpoint? ?: return false
        if (data.isEmpty()) return true

        val MAX_PACKET = 16 * 1024
        var offset = 0
        // Each transfer sends at most 16 KiB and waits up to 10 s. The offset advances by the
        // bytes actually sent, so partial transfers continue where they stopped. For example,
        // 40000 bytes fully accepted go out as 16384, 16384 and 7232. Zero or a negative result
        // stops the write with false.
        while (offset < data.size) {
            val len = minOf(MAX_PACKET, data.size - offset)
            val sent = conn.bulkTransfer(ep, data, offset, len, 10_000)
            if (sent <= 0) return false
            offset += sent
        }
        return true
    }

    @Suppress("UNCHECKED_CAST")
    @Throws(GeneralSecurityException::class)
    fun registerParser(parser: Parser) {
        // Parsers are keyed by the Serialization class and the parser's identifier in the map held
        // in second.
        val key = ParserKey(Serialization::class.java, parser.identifier)

        // A second registration under the same key is accepted silently only if both parsers are
        // equal in both directions. Otherwise an error is thrown and the first parser stays.
        if ((second as HashMap<ParserKey, Parser>).containsKey(key)) {
            val knownParser = (second as HashMap<ParserKey, Parser>)[key]!!

            // Equality is checked both ways, so a one-sided equals cannot let a different parser
            // pass as a duplicate. On a mismatch the error is reported and the stored parser is
            // kept.
            if (knownParser == parser && parser == knownParser) {
                return
            }

            Diagnostics.throwSecurityError(key, "Attempt to register non-equal parser for already existing object of type: ")
            return
        }

        (second as HashMap<ParserKey, Parser>)[key] = parser
    }

    @Suppress("UNCHECKED_CAST")
    @Throws(GeneralSecurityException::class)
    fun registerKeyParser(keyParser: KeyParser) {
        // Same rule as registerParser, but key parsers are keyed by the KeySerialization class and
        // stored in the map in fourth.
        val key = ParserKey(KeySerialization::class.java, keyParser.identifier)

        if ((fourth as HashMap<ParserKey, KeyParser>).containsKey(key)) {
            val knownParser = (fourth as HashMap<ParserKey, KeyParser>)[key]!!

            if (knownParser == keyParser && keyParser == knownParser) {
                return
            }

            Diagnostics.throwSecurityError(key, "Attempt to register non-equal parser for already existing object of type: ")
            return
        }

        (fourth as HashMap<ParserKey, KeyParser>)[key] = keyParser
    }

    // Führt publishState höchstens einmal aus, geschützt durch die Sperre
    suspend fun runOnce() {
        // The first check without the lock returns fast once the Completion is no longer pending.
        // The second check under the lock stops two concurrent callers from both publishing.
        if ((second as Completion).state() !is PendingState) {
            return
        }
        val lock = first as SuspendLock
        lock.lock()
        try {
            if ((second as Completion).state() is PendingState) {
                publishState()
                (second as Completion).complete(Unit)
            }
        } finally {
            // The unlock in finally also runs if publishState throws. The Completion then stays
            // pending, and a later call tries again.
            lock.unlock(null)
        }
    }

    /**
     * The value is encoded with the codec in third and sent on the channel in second. A reply
     * callback is wrapped in a ReplyAdapter, and a null reply sends with no callback.
     */
    fun sendMessage(c: Serializable, reply: Reply?) {
        (first as Messenger).send(second as String, (third as MessageCodec).encode(c),
            if (reply == null) null else ReplyAdapter(0, this, reply))
    }

    fun setMessageHandler(handler: MessageHandler?) {
        // With a PlatformSupport in fourth the handler is registered through setHandlerOnQueue
        // with that instance, otherwise through setHandler. In both cases a null handler is passed
        // on as null rather than wrapped.
        if (fourth != null) {
            (first as Messenger).setHandlerOnQueue(
                second as String,
                if (handler != null) HandlerAdapter(8, this, handler) else null,
                fourth as PlatformSupport
            )
        } else {
            (first as Messenger).setHandler(
                second as String,
                if (handler != null) HandlerAdapter(8, this, handler) else null
            )
        }
    }
}
