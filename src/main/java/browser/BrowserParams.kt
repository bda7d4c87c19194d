/*
 * Holds the browser choices parsed from launch options: whether to prefer an external or default
 * browser, fallback custom-tabs packages, extra headers and a session package.
 */
package browser

import android.content.Context

class BrowserParams(
    @JvmField val prefersExternalBrowser: Boolean?,
    @JvmField val prefersDefaultBrowser: Boolean?,
    @JvmField val fallbackCustomTabs: Set<*>?,
    @JvmField val headers: Map<*, *>?,
    @JvmField val sessionPackageName: String?,
    @JvmField val kind: Int,
) {
    /** The fallback custom-tabs packages, in the order the set keeps them. */
    @Suppress("UNUSED_PARAMETER")
    fun resolveCandidates(context: Context): List<String> {
        // A null set gives an empty list; an element that is not a String throws
        // ClassCastException.
        return fallbackCustomTabs?.map { it as String } ?: emptyList()
    }
}
