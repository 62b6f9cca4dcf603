package app.store

import app.coroutines.ConfigState
import app.util.KeyStateHolder

/** Applies the holder's init tasks, in order, to [state] or the file's state, and writes the result. */
class InitTask(private val store: StoreEngine, private val holder: KeyStateHolder, private val state: ConfigState?) {
    @Suppress("UNCHECKED_CAST")
    suspend fun run(): ConfigState {
        var result = state ?: StoreEngine.readState(store, true)
        for (task in holder.third as List<suspend (ConfigState) -> ConfigState>) result = task(result)
        store.write(result)
        return result
    }
}
