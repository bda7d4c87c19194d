package compat

import android.hardware.camera2.CameraCaptureSession
import java.util.concurrent.Executor

/** A capture session on API 28 and above, where no executor is needed. */
class CaptureSessionApi28(@JvmField val session: CameraCaptureSession, @JvmField val executor: Executor?)
