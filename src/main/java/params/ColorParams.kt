/*
 * Turns one colour scheme's colours into a Bundle under the custom-tabs extra keys, writing only
 * the colours that are set.
 */
package params

import android.os.Bundle

/** One colour scheme's colours; a null colour is left to the browser. */
class ColorParams(
    @JvmField val toolbarColor: Int?,
    @JvmField val navigationBarColor: Int?,
    @JvmField val navigationBarDividerColor: Int?,
) {
    fun toBundle(): Bundle {
        val bundle = Bundle()
        // When all three colours are null the bundle is empty, yet TabIntentBuilder still counts
        // it as a scheme.
        toolbarColor?.let { bundle.putInt("android.support.customtabs.extra.TOOLBAR_COLOR", it) }
        navigationBarColor?.let { bundle.putInt("androidx.browser.customtabs.extra.NAVIGATION_BAR_COLOR", it) }
        navigationBarDividerColor?.let { bundle.putInt("androidx.browser.customtabs.extra.NAVIGATION_BAR_DIVIDER_COLOR", it) }
        return bundle
    }
}
