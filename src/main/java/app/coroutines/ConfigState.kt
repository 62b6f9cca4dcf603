package app.coroutines

import java.util.concurrent.atomic.AtomicBoolean

/** Whether a [ConfigState] still takes changes. */
class LockState(locked: Boolean) {
    val locked = AtomicBoolean(locked)
}

/** The preference entries; once [lockState] is locked, a change is refused. */
class ConfigState(private val entries: MutableMap<String, String>, locked: Boolean) {
    val lockState = LockState(locked)

    fun toMap(): Map<String, String> = entries

    operator fun get(key: String): String? = entries[key]

    operator fun set(key: String, value: String) {
        check(!lockState.locked.get()) { "ConfigState is locked" }
        entries[key] = value
    }
}
