/*
 * Decides whether the device can run Impeller by checking the SDK level first and then the
 * hardware Vulkan feature and its version. It returns the first reason that fails, or null.
 * skiaEnabled is a separate flag that application start code sets.
 */
package I

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/** Impeller on Android renders through Vulkan 1.1, from SDK 29 on. */
object ImpellerSupport {

    /** Set when the application forced Skia at start. */
    @JvmField
    var skiaEnabled = false

    /** Why this device can't run Impeller, or null where it can. */
    @JvmStatic
    fun unsupportedReason(context: Context): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return "SDK ${Build.VERSION.SDK_INT} is below 29"
        // A null feature list and a list without the Vulkan version feature both give the same "no
        // Vulkan" reason.
        val vulkan = context.packageManager.systemAvailableFeatures
            ?.firstOrNull { it.name == PackageManager.FEATURE_VULKAN_HARDWARE_VERSION }
            ?: return "no Vulkan"
        // The threshold matches the 1.1 that the message names; any lower version is refused.
        if (vulkan.version < 0x401000) return "Vulkan below 1.1"
        return null
    }
}
