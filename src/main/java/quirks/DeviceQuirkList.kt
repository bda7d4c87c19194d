/*
 * Exposes one empty QuirkSet, so every lookup through it gives null.
 */
package quirks

import support.QuirkSet

object DeviceQuirkList {
    /** The quirks of the device the program runs on; the stand-in device has none. */
    @JvmField
    val QUIRKS = QuirkSet(emptyList())
}
