/*
 * Wraps CameraCharacteristics so that lookups return null for keys the camera does not report.
 */
package compat

import android.hardware.camera2.CameraCharacteristics

class CharacteristicsCompat(private val characteristics: CameraCharacteristics) {
    fun <T> get(key: CameraCharacteristics.Key<T>): T? {
        return characteristics.get(key)
    }
}
