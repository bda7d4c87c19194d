package compat

import android.hardware.camera2.CameraDevice
import java.util.concurrent.Executor

/** A camera device whose callbacks run on [executor]. */
open class DeviceBase(@JvmField val device: CameraDevice, @JvmField val executor: Executor?)
