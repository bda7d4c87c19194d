package ranges

import android.hardware.camera2.params.DynamicRangeProfiles

/** The dynamic ranges a camera reports, on API 33 and above. */
class Api33Ranges(@JvmField val profiles: DynamicRangeProfiles)
