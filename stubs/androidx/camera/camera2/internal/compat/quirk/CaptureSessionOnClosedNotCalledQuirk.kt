// Stand-in for CameraX's quirk class of this name (CameraX is not served): a marker that a device
// or camera has the quirk.
package androidx.camera.camera2.internal.compat.quirk

/**
 * Empty here, while CameraX's class implements its Quirk interface.
 */
class CaptureSessionOnClosedNotCalledQuirk
