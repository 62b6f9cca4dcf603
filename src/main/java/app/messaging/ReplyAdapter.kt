package app.messaging

import app.util.KeyStateHolder

/** Decodes an encoded answer with the holder's codec and hands it to [reply]. */
class ReplyAdapter(val kind: Int, private val holder: KeyStateHolder, private val reply: Reply) : Reply {
    override fun reply(value: Any?) {
        reply.reply((holder.third as MessageCodec).decode(value as ByteArray?))
    }
}
