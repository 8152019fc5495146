/*
 * Gets and sets string values in the app's private hw_test_data preferences file.
 * Application.theApp must be set before either call, or the !! throws.
 */
package cn.quamerix.gpps.util

import android.content.Context

import cn.quamerix.gpps.Application

object SpUtil {
    fun getSpValue(key: String, defaultValue: String): String? {
        val sp = Application.theApp!!.getSharedPreferences("hw_test_data", Context.MODE_PRIVATE)
        return sp.getString(key, defaultValue)
    }

    fun setSpValue(key: String, value: String) {
        val sp = Application.theApp!!.getSharedPreferences("hw_test_data", Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putString(key, value)
        // commit writes to disk on the calling thread, and its success flag is ignored.
        editor.commit()
    }
}
