/*
 * Writes debug, info and error messages to Android's log, all under one tag.
 */
package cn.quamerix.gpps

object Log {
    private const val TAG = "GPPS"

    fun d(message: String) {
        android.util.Log.d(TAG, message)
    }

    fun i(message: String) {
        android.util.Log.i(TAG, message)
    }

    fun e(message: String) {
        android.util.Log.e(TAG, message)
    }
}
