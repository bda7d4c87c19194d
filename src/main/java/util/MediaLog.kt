/*
 * Sends media error messages and their throwable to Log.e.
 */
package util

import android.util.Log

object MediaLog {
    @JvmStatic
    fun error(tag: String, message: String, t: Throwable?) {
        Log.e(tag, message, t)
    }
}
