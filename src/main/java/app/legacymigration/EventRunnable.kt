/*
 * Wraps one dispatcher event in a Runnable so it can be posted; run() picks the listener call by
 * kind.
 */
package app.legacymigration

import media.EventDispatcher

/** Delivers one event to the dispatcher's listener; kind 4 is an audio sink error. */
class EventRunnable(
    private val dispatcher: EventDispatcher,
    private val payload: Any?,
    private val kind: Int,
) : Runnable {
    override fun run() {
        // Any kind other than 4 does nothing.
        when (kind) {
            // A null listener skips delivery. For kind 4 the payload must be an Exception, or the
            // cast throws.
            4 -> dispatcher.listener?.onAudioSinkError(payload as Exception)
        }
    }
}
