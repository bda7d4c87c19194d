// Stand-in for CameraX's quirk class of this name (CameraX is not served): a camera that needs the
// torch for 3A updates, with its characteristics.
package androidx.camera.camera2.internal.compat.quirk

import compat.CharacteristicsCompat

/**
 * Only holds characteristics here; CameraX's class implements Quirk.
 */
class TorchFlashRequiredFor3aUpdateQuirk(@JvmField val cameraCharacteristics: CharacteristicsCompat)
