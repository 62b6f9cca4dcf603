package app.aead

import app.bytes.ByteSequence

enum class AeadVariant { NO_PREFIX, ZERO_PREFIX, ONE_PREFIX }

class AeadParameters(val aesKeySize: Int, val hmacKeySize: Int, val variant: AeadVariant)

/** An AES-CTR-HMAC key: its parameters, both keys, the id it must carry and its output prefix. */
class AeadKey(
    val parameters: AeadParameters,
    val aesKey: ByteSequence,
    val hmacKey: ByteSequence,
    val idRequirement: Int?,
    val outputPrefix: ByteSequence,
)
