package app.messaging

import app.platform.PlatformSupport
import java.io.Serializable

/** Sends encoded messages on named channels and delivers them to the handler set on each. */
interface Messenger {
    fun send(channel: String, message: ByteArray?, callback: Reply?)

    fun setHandler(channel: String, handler: MessageHandler?)

    fun setHandlerOnQueue(channel: String, handler: MessageHandler?, queue: PlatformSupport)
}

/** Turns values into the bytes a [Messenger] carries, and back. */
interface MessageCodec {
    fun encode(value: Serializable?): ByteArray?

    fun decode(message: ByteArray?): Any?
}

/** Takes a message and answers it through [reply]. */
fun interface MessageHandler {
    fun onMessage(message: Any?, reply: Reply)
}

/** Takes the answer to a message. */
fun interface Reply {
    fun reply(value: Any?)
}
