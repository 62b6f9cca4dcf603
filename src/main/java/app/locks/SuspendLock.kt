package app.locks

import kotlinx.coroutines.sync.Mutex

/** A lock that suspends the waiting coroutine instead of blocking its thread. */
class SuspendLock : Mutex by Mutex()
