package sessions

import android.os.IBinder

/** A custom-tabs session with a browser; its handle goes into the launch intent. */
class TabSession(@JvmField val sessionHandle: IBinder?)
