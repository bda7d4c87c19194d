/*
 * Pairs an optional handler with an optional listener that receives audio sink errors.
 */
package media

import android.os.Handler

/** Hands a renderer's events to [listener] on [handler]. */
class EventDispatcher(@JvmField val handler: Handler?, @JvmField val listener: Listener?) {
    interface Listener {
        fun onAudioSinkError(error: Exception)
    }
}
