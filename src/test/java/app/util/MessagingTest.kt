package app.util

import app.messaging.MessageHandler
import app.platform.PlatformSupport
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.SerializingCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class MessagingTest {
    private val engine = FlutterEngine()
    private val channel = "com.totem.totem_de_pedidos/messages"

    private fun holder(support: PlatformSupport? = null) = KeyStateHolder(engine, channel, SerializingCodec(), support)

    @Test
    fun messagesAreAnsweredAcrossTheChannel() {
        val received = ArrayList<Any?>()
        holder().setMessageHandler { message, reply ->
            received += message
            reply.reply("$message!")
        }
        val answers = ArrayList<Any?>()
        val sender = holder()
        sender.sendMessage("pedido") { answers += it }
        sender.sendMessage(42) { answers += it }
        sender.sendMessage("sem resposta", null)
        assertEquals(listOf("pedido!", "42!"), answers)
        assertEquals(listOf("pedido", 42, "sem resposta"), received)

        holder().setMessageHandler(null)
        sender.sendMessage("pedido") { answers += it }
        assertNull(answers.last())
    }

    @Test
    fun aHolderWithPlatformSupportRegistersOnItsQueue() {
        val support = PlatformSupport()
        holder(support).setMessageHandler(MessageHandler { _, reply -> reply.reply(null) })
        assertSame(support, engine.queues[channel])
        holder(support).setMessageHandler(null)
        assertNull(engine.queues[channel])
    }
}
