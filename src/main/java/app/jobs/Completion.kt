package app.jobs

/** The state of a [Completion] that has no value yet. */
object PendingState

/** A value that is set once. */
class Completion {
    @Volatile
    private var state: Any? = PendingState

    fun state(): Any? = state

    /** Sets [value] if nothing was set before; returns whether it did. */
    @Synchronized
    fun complete(value: Any?): Boolean {
        if (state !== PendingState) return false
        state = value
        return true
    }
}
