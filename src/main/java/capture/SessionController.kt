/*
 * Keeps a capture session's lifecycle state, a lock and an opener that other code works through.
 * finishClose jumps straight to RELEASED from any state.
 */
package capture

/** A capture session's state and the opener that starts it. */
class SessionController {

    /** The session's states in lifecycle order; an opening can still fail in OPENING, CLOSED and RELEASING. */
    enum class State { UNINITIALIZED, INITIALIZED, GET_SURFACE, SURFACES_READY, OPENING, CLOSED, RELEASING, RELEASED }

    /**
     * stop() only sets the flag and cannot be undone.
     */
    class Opener {
        @JvmField
        var stopped = false

        /** Stops opening further sessions. */
        fun stop() {
            stopped = true
        }
    }

    @JvmField
    val lock = Any()

    @JvmField
    val opener = Opener()

    /**
     * Callers assign the state directly, so no order of states is enforced here.
     */
    @JvmField
    var state = State.UNINITIALIZED

    fun finishClose() {
        state = State.RELEASED
    }
}
