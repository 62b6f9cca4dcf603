package app.mac

/** The hash types, then the output prefix variants, of an HMAC. */
enum class MacOption { SHA1, SHA224, SHA256, SHA384, SHA512, NO_PREFIX, ZERO_PREFIX, ONE_PREFIX }

class MacParameters(val keySize: Int, val tagSize: Int, val variant: MacOption, val hashType: MacOption)
