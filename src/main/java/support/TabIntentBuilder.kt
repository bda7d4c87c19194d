/*
 * Gathers custom-tab options on one VIEW intent. The session extra and the initial height are
 * written as soon as they are set. Colour schemes, default colours, share state, instant apps and
 * share identity are held in fields and written only by build. Callers set everything and then
 * call build; a second build writes the same extras onto the same intent again.
 */
package support

import android.app.ActivityOptions
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.SparseArray

import holders.ValuePair
import params.ColorParams

/** Builds a custom-tab launch intent; options that have their own field are written by build(). */
class TabIntentBuilder(sessionHandle: IBinder?) {

    // The session extra is always present, null where there is no session.
    @JvmField
    val intent = Intent(Intent.ACTION_VIEW).apply {
        // The handle goes in through a Bundle because Intent has no public putExtra taking an
        // IBinder.
        putExtras(Bundle().apply { putBinder("android.support.customtabs.extra.SESSION", sessionHandle) })
    }

    /**
     * Keyed by scheme index; build writes all schemes together as one sparse array.
     */
    private val colorSchemeBundles = SparseArray<Bundle>()

    /**
     * build merges its keys at top level, replacing any extra of the same name set earlier.
     */
    @JvmField
    var defaultColorBundle: Bundle? = null

    /**
     * Written as SHARE_STATE on every build, even when left at 0.
     */
    @JvmField
    var shareState = 0

    @JvmField
    var instantAppsEnabled = true

    /**
     * Null leaves identity sharing out entirely, on every SDK.
     */
    @JvmField
    var shareIdentityEnabled: Boolean? = null

    /**
     * When share identity applies and this is null, build fills it with basic options.
     */
    @JvmField
    var startAnimations: ActivityOptions? = null

    fun setColorSchemeParams(colorScheme: Int, params: ColorParams) {
        // Setting the same scheme again replaces its earlier bundle.
        colorSchemeBundles.put(colorScheme, params.toBundle())
    }

    fun setInitialHeight(heightPx: Int, resizeBehavior: Int) {
        // Both values are checked before either extra is written, so a rejected call leaves the
        // intent unchanged.
        if (heightPx <= 0) throw IllegalArgumentException("Invalid value for the initialHeightPx argument")
        if (resizeBehavior < 0 || resizeBehavior > 2) {
            throw IllegalArgumentException("Invalid value for the activityHeightResizeBehavior argument")
        }
        // Written immediately, unlike the fields, so a later call overwrites the earlier values.
        intent.putExtra("androidx.browser.customtabs.extra.INITIAL_ACTIVITY_HEIGHT_PX", heightPx)
        intent.putExtra("androidx.browser.customtabs.extra.ACTIVITY_HEIGHT_RESIZE_BEHAVIOR", resizeBehavior)
    }

    /** Returns the launch intent first and the start-animation bundle (or null) second. */
    fun build(): ValuePair {
        defaultColorBundle?.let { intent.putExtras(it) }
        // With no scheme set, no COLOR_SCHEME_PARAMS extra is written at all, rather than an empty
        // one.
        if (colorSchemeBundles.size() > 0) {
            val bundle = Bundle()
            bundle.putSparseParcelableArray("androidx.browser.customtabs.extra.COLOR_SCHEME_PARAMS", colorSchemeBundles)
            intent.putExtras(bundle)
        }
        intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", shareState)
        // Written on every build; true unless a caller turned it off.
        intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", instantAppsEnabled)
        // Copied to a local so the null check still holds for the mutable field.
        val shareIdentity = shareIdentityEnabled
        // Identity sharing needs API 34; on older SDKs the setting is dropped and startAnimations
        // stays as given.
        if (shareIdentity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // The browser learns the caller's identity through the start options.
            val options = startAnimations ?: ActivityOptions.makeBasic()
            options.setShareIdentityEnabled(shareIdentity)
            // Stored back so the bundle below includes identity sharing and a later build reuses
            // these options.
            startAnimations = options
        }
        // The bundle is null only when no start animations were given and identity sharing was not
        // applied.
        return ValuePair(intent, startAnimations?.toBundle())
    }
}
