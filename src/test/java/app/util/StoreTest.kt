package app.util

import app.coroutines.ConfigState
import app.coroutines.applyToCopy
import app.coroutines.lockAfter
import app.jobs.Completion
import app.locks.SuspendLock
import app.store.StoreEngine
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.File
import java.util.Properties

class StoreTest {
    private val file = File.createTempFile("prefs", ".properties").apply {
        writeText("mode=kiosk\n")
        deleteOnExit()
    }
    private val store = StoreEngine(file)

    private fun holder(tasks: List<suspend (ConfigState) -> ConfigState>?) = KeyStateHolder().apply {
        first = SuspendLock()
        second = Completion()
        third = tasks
        fourth = store
    }

    private fun fileEntries() = Properties().apply { file.inputStream().use { load(it) } }.toMap()

    @Test
    fun runOnceAppliesInitTasksAndPublishesTheState() = runBlocking {
        val holder = holder(listOf(
            lockAfter(applyToCopy { it["printer"] = "usb" }),
            applyToCopy { it["lines"] = "3" },
        ))
        holder.runOnce()
        val expected = mapOf("mode" to "kiosk", "printer" to "usb", "lines" to "3")
        assertEquals(expected, store.cache.state!!.toMap())
        assertEquals(expected, fileEntries())

        file.writeText("mode=other\n")
        holder.runOnce()
        assertEquals(expected, store.cache.state!!.toMap())
    }

    @Test
    fun withoutInitTasksTheFileIsPublishedAsItIs() = runBlocking {
        holder(null).runOnce()
        assertEquals(mapOf("mode" to "kiosk"), store.cache.state!!.toMap())
        assertEquals("mode=kiosk\n", file.readText())
    }

    @Test
    fun lockedStatesRefuseChanges() = runBlocking {
        val original = ConfigState(linkedMapOf("mode" to "kiosk"), false)
        val locked = lockAfter(applyToCopy { it["a"] = "1" })(original)
        assertThrows(IllegalStateException::class.java) { locked["b"] = "2" }
        val copy = applyToCopy { it["a"] = "1" }(original)
        copy["b"] = "2"
        assertEquals(mapOf("mode" to "kiosk", "a" to "1", "b" to "2"), copy.toMap())
        assertEquals(mapOf("mode" to "kiosk"), original.toMap())
    }
}
