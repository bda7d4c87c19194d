/*
 * Holds an HLS period's stream wrappers, the callback it reports to, and a pending count that
 * starts at the number of wrappers (zero for none). trackGroups stays null until it is set.
 */
package hls

import androidx.media3.exoplayer.source.TrackGroupArray

/** An HLS period; it is prepared once each of its stream wrappers is. */
class HlsPeriod(@JvmField val wrappers: List<StreamWrapper>, @JvmField val callback: Callback) {
    interface Callback {
        fun onPrepared(period: HlsPeriod)

        fun onContinueLoadingRequested(period: HlsPeriod)
    }

    @JvmField
    var pendingPrepareCount = wrappers.size

    @JvmField
    var trackGroups: TrackGroupArray? = null
}
