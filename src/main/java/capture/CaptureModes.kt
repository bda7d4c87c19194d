/*
 * Picks an auto-exposure mode the camera really lists, falling back from the requested mode to ON
 * and then to OFF.
 */
package capture

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata

import compat.CharacteristicsCompat

object CaptureModes {
    /**
     * The auto-exposure mode to use: [aeMode] where the camera lists it, else ON where listed,
     * else OFF.
     */
    @JvmStatic
    fun resolve(characteristics: CharacteristicsCompat, aeMode: Int): Int {
        // A camera that reports no mode list at all gets OFF, even when ON was requested.
        val modes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES)
            ?: return CameraMetadata.CONTROL_AE_MODE_OFF
        return when {
            // For example, with modes {OFF, ON} and a requested flash mode, this branch misses and
            // the next one gives ON.
            aeMode in modes -> aeMode
            CameraMetadata.CONTROL_AE_MODE_ON in modes -> CameraMetadata.CONTROL_AE_MODE_ON
            else -> CameraMetadata.CONTROL_AE_MODE_OFF
        }
    }
}
