package app.coroutines

import java.util.LinkedHashMap

/**
 * Führt [body] aus und sperrt den zurückgegebenen Zustand gegen weitere Änderungen.
 */
fun lockAfter(
    body: suspend (ConfigState) -> ConfigState
): suspend (ConfigState) -> ConfigState =
    { currentState ->
        val newState = body(currentState)
        newState.lockState.locked.set(true)
        newState
    }

/**
 * Wendet [body] auf eine veränderbare Kopie des Zustands an und gibt die Kopie zurück.
 */
fun applyToCopy(
    body: suspend (ConfigState) -> Unit
): suspend (ConfigState) -> ConfigState =
    { currentState ->
        // Kopie der Einträge, noch nicht gesperrt
        val newState = ConfigState(LinkedHashMap(currentState.toMap()), false)
        body(newState)
        newState
    }
