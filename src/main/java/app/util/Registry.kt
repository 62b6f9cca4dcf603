package app.util

/** Marks the parsers of serialized parameters. */
interface Serialization

/** Marks the parsers of serialized keys. */
interface KeySerialization

interface Parser {
    val identifier: Any
}

interface KeyParser {
    val identifier: Any
}

/** Where a parser is registered: what it parses and the identifier of what it reads. */
data class ParserKey(val type: Class<*>, val identifier: Any)

/** The serializers and parsers known so far, for parameters and for keys. */
class Registry(
    val serializers: Map<ParserKey, Any>,
    val parsers: Map<ParserKey, Parser>,
    val keySerializers: Map<ParserKey, Any>,
    val keyParsers: Map<ParserKey, KeyParser>,
)
