package compat

import android.hardware.camera2.CameraDevice
import java.util.concurrent.Executor

/** A camera device on API 28 and above. */
class DeviceApi28(device: CameraDevice, executor: Executor?) : DeviceBase(device, executor)
