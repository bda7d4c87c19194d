/*
 * Registers each new session in its repository's creating set, under the repository lock, so the
 * repository can list the sessions still being created in the order they joined. Each session also
 * carries its held surfaces, its own lock and a close tracker.
 */
package capture

import support.DeferredSurface

/** A session that takes part in synchronized opening; it joins the repository's creating set. */
class SynchronizedSession(@JvmField val repository: Repository, @JvmField var heldSurfaces: List<DeferredSurface>?) {

    class Repository {
        @JvmField
        val lock = Any()

        /**
         * LinkedHashSet keeps the join order, and adding the same session twice has no effect.
         */
        @JvmField
        val creating = LinkedHashSet<SynchronizedSession>()

        /** The sessions being created, in the order they joined. */
        fun creatingSessions(): List<SynchronizedSession> {
            // Returns a copy taken under the lock, so callers can iterate it while other sessions
            // join.
            synchronized(lock) { return ArrayList(creating) }
        }
    }

    class CloseTracker {
        @JvmField
        var ended = false

        fun onSessionEnd() {
            ended = true
        }
    }

    @JvmField
    val lock = Any()

    @JvmField
    val closeTracker = CloseTracker()

    init {
        // Joining under the repository lock keeps concurrent constructions from interleaving in
        // the set.
        synchronized(repository.lock) { repository.creating.add(this) }
    }
}
