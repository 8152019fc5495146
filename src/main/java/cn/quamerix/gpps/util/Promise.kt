/*
 * Settling and adding callbacks share the object's lock. settle records the outcome and takes the
 * waiting callbacks under the lock, then runs them outside it in the order they were added.
 */
package cn.quamerix.gpps.util

/**
 * A value that comes later. The executor gets resolve and reject; the first of them that is called
 * settles the promise and later calls are ignored. Callbacks added after it settled run at once;
 * they run on the thread that settles it, or on the caller's if it is already settled.
 */
class Promise<T>(executor: (resolve: (T) -> Unit, reject: (Throwable) -> Unit) -> Unit) {
    private var settled = false
    private var value: T? = null
    /**
     * Null for a resolved promise; then tests this and not value, because a resolved T may itself
     * be null.
     */
    private var error: Throwable? = null
    private val callbacks = ArrayList<() -> Unit>()

    init {
        try {
            executor(::resolve, ::reject)
        } catch (e: Throwable) {
            // An executor that throws rejects the promise, unless it had already settled.
            reject(e)
        }
    }

    private fun resolve(value: T) = settle(value, null)

    private fun reject(error: Throwable) = settle(null, error)

    private fun settle(value: T?, error: Throwable?) {
        val pending = synchronized(this) {
            if (settled) return
            settled = true
            this.value = value
            this.error = error
            // The callbacks are copied and cleared under the lock, so each one runs exactly once,
            // even when whenSettled races with settle.
            ArrayList(callbacks).also { callbacks.clear() }
        }
        pending.forEach { it() }
    }

    private fun whenSettled(callback: () -> Unit): Promise<T> {
        synchronized(this) {
            if (!settled) {
                callbacks.add(callback)
                return this
            }
        }
        callback()
        return this
    }

    /**
     * Runs [onResolved] with the value once it is resolved.
     */
    @Suppress("UNCHECKED_CAST")
    fun then(onResolved: (T) -> Unit) = whenSettled { if (error == null) onResolved(value as T) }

    /**
     * Runs [onRejected] with the error once it is rejected.
     */
    fun catch_(onRejected: (Throwable) -> Unit) = whenSettled { error?.let(onRejected) }

    /**
     * Runs [onSettled] once it is resolved or rejected.
     */
    fun finally_(onSettled: () -> Unit) = whenSettled(onSettled)
}
