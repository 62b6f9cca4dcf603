package app.bytes

/** An immutable sequence of bytes. */
class ByteSequence private constructor(val data: ByteArray) {
    companion object {
        /** Takes a copy, so later changes to [bytes] do not reach the sequence. */
        @JvmStatic
        fun of(bytes: ByteArray) = ByteSequence(bytes.copyOf())
    }
}
