package app.store

import app.coroutines.ConfigState
import app.locks.SuspendLock
import kotlinx.coroutines.sync.withLock
import java.io.File
import java.util.Properties

/** Keeps the preference state in a properties [file]; [cache] holds the state last published. */
class StoreEngine(val file: File) {
    class Cache {
        @Volatile
        var state: ConfigState? = null
            private set

        fun update(state: ConfigState) {
            this.state = state
        }
    }

    val cache = Cache()
    private val lock = SuspendLock()

    fun runner() = this

    /** Runs [task] under the store's lock. */
    suspend fun run(task: InitTask): ConfigState = lock.withLock { task.run() }

    fun write(state: ConfigState) {
        val properties = Properties()
        properties.putAll(state.toMap())
        file.outputStream().use { properties.store(it, null) }
    }

    companion object {
        /** Reads the file, taking the store's lock unless the caller [hasLock]. */
        suspend fun readState(store: StoreEngine, hasLock: Boolean): ConfigState {
            if (!hasLock) return store.lock.withLock { readState(store, true) }
            val properties = Properties()
            if (store.file.exists()) store.file.inputStream().use { properties.load(it) }
            val entries = LinkedHashMap<String, String>()
            for (name in properties.stringPropertyNames().sorted()) entries[name] = properties.getProperty(name)
            return ConfigState(entries, false)
        }
    }
}
