/*
 * Turns a header map into a Bundle of string pairs.
 */
package headers

import android.os.Bundle

object HeaderBundles {
    /** The header names and values, as strings. */
    @JvmStatic
    fun toBundle(headers: Map<*, *>): Bundle {
        val bundle = Bundle()
        for ((name, value) in headers) {
            // Both sides go through toString, so a null key or value becomes the text "null".
            bundle.putString(name.toString(), value.toString())
        }
        return bundle
    }
}
