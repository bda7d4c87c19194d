/*
 * Reads the SDK level on each access, so a value changed by reflection is seen at once.
 */
package util

import android.os.Build

object Platform {
    @JvmStatic
    val SDK_INT: Int
        get() = Build.VERSION.SDK_INT
}
