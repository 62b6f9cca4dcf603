package app.util

import app.aead.AeadParameters
import app.aead.AeadVariant
import app.bytes.ByteSequence
import app.mac.MacOption
import io.flutter.plugin.platform.ValueHolder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException

class BuildersTest {
    private fun holder(first: Any?, second: Any?, third: Any?, fourth: Any?) = KeyStateHolder(0).also {
        it.first = first
        it.second = second
        it.third = third
        it.fourth = fourth
    }

    private fun paramsError(keySize: Int?, tagSize: Int?, hash: MacOption?, variant: MacOption? = MacOption.NO_PREFIX) =
        assertThrows(GeneralSecurityException::class.java) { holder(keySize, tagSize, hash, variant).buildParameters() }

    @Test
    fun buildsMacParameters() {
        val parameters = holder(32, 16, MacOption.SHA256, MacOption.ZERO_PREFIX).buildParameters()!!
        assertEquals(listOf(32, 16, MacOption.SHA256, MacOption.ZERO_PREFIX),
            listOf(parameters.keySize, parameters.tagSize, parameters.hashType, parameters.variant))
    }

    @Test
    fun macParametersErrors() {
        assertEquals("key size is not set", paramsError(null, 16, MacOption.SHA256).message)
        assertEquals("variant is not set", paramsError(32, 16, MacOption.SHA256, null).message)
        assertTrue(paramsError(15, 16, MacOption.SHA256) is InvalidAlgorithmParameterException)
        assertEquals("Invalid tag size in bytes 9; must be at least 10 bytes", paramsError(32, 9, MacOption.SHA256).message)
        assertEquals("Invalid tag size in bytes 33; can be at most 32 bytes for SHA256",
            paramsError(32, 33, MacOption.SHA256).message)
        assertEquals("Invalid tag size in bytes 21; can be at most 20 bytes for SHA1", paramsError(32, 21, MacOption.SHA1).message)
        assertTrue(paramsError(32, 16, MacOption.ONE_PREFIX).message!!.startsWith("unknown hash type"))
    }

    private fun key(size: Int) = ValueHolder(ByteSequence.of(ByteArray(size) { it.toByte() }))

    private fun buildKey(variant: AeadVariant, id: Int?, aes: Int = 16, hmac: Int = 32) =
        holder(AeadParameters(16, 32, variant), key(aes), key(hmac), id).buildKey()!!

    @Test
    fun buildsAeadKeysWithTheirOutputPrefix() {
        val key = buildKey(AeadVariant.ZERO_PREFIX, 1)
        assertArrayEquals(byteArrayOf(0, 0, 0, 0, 1), key.outputPrefix.data)
        assertEquals(AeadVariant.ZERO_PREFIX, key.parameters.variant)
        assertEquals(16, key.aesKey.data.size)
        assertEquals(32, key.hmacKey.data.size)
        assertEquals(1, key.idRequirement)
        assertArrayEquals(byteArrayOf(1, 1, 2, 3, 4), buildKey(AeadVariant.ONE_PREFIX, 0x01020304).outputPrefix.data)
        assertEquals(0, buildKey(AeadVariant.NO_PREFIX, null).outputPrefix.data.size)
    }

    @Test
    fun aeadKeyErrors() {
        fun error(build: () -> Unit) = assertThrows(GeneralSecurityException::class.java, build).message
        assertEquals("Cannot build without parameters", error { holder(null, key(16), key(32), 1).buildKey() })
        assertEquals("Cannot build without key material",
            error { holder(AeadParameters(16, 32, AeadVariant.NO_PREFIX), key(16), null, null).buildKey() })
        assertEquals("AES key size mismatch", error { buildKey(AeadVariant.NO_PREFIX, null, aes = 32) })
        assertEquals("HMAC key size mismatch", error { buildKey(AeadVariant.NO_PREFIX, null, hmac = 16) })
        assertTrue(error { buildKey(AeadVariant.ONE_PREFIX, null) }!!.startsWith("Cannot create key without ID"))
        assertTrue(error { buildKey(AeadVariant.NO_PREFIX, 7) }!!.startsWith("Cannot create key with ID"))
    }

    private data class TestParser(override val identifier: Any, val version: Int = 1) : Parser, KeyParser

    @Test
    @Suppress("UNCHECKED_CAST")
    fun registersParsersOnce() {
        val registry = Registry(emptyMap(), emptyMap(), emptyMap(), emptyMap())
        val holder = KeyStateHolder(registry)
        val parser = TestParser("type.googleapis.com/mac")
        holder.registerParser(parser)
        holder.registerParser(TestParser("type.googleapis.com/mac"))
        assertThrows(GeneralSecurityException::class.java) { holder.registerParser(TestParser("type.googleapis.com/mac", 2)) }
        val parsers = holder.second as Map<ParserKey, Parser>
        assertSame(parser, parsers.values.single())
        assertEquals(ParserKey(Serialization::class.java, "type.googleapis.com/mac"), parsers.keys.single())

        holder.registerKeyParser(parser)
        assertThrows(GeneralSecurityException::class.java) { holder.registerKeyParser(TestParser("type.googleapis.com/mac", 2)) }
        assertEquals(ParserKey(KeySerialization::class.java, "type.googleapis.com/mac"),
            (holder.fourth as Map<ParserKey, KeyParser>).keys.single())
        assertTrue(registry.parsers.isEmpty() && registry.keyParsers.isEmpty())
    }
}
