package app.util

import app.messaging.MessageCodec
import app.messaging.MessageHandler
import app.messaging.Reply
import java.io.Serializable

/** Decodes an incoming message with the holder's codec for [handler], and encodes its answer. */
class HandlerAdapter(val kind: Int, private val holder: KeyStateHolder, private val handler: MessageHandler) :
    MessageHandler {
    override fun onMessage(message: Any?, reply: Reply) {
        val codec = holder.third as MessageCodec
        handler.onMessage(codec.decode(message as ByteArray?)) { answer ->
            reply.reply(codec.encode(answer as Serializable?))
        }
    }
}
