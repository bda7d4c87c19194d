/*
 * Holds one stream's track groups and a prepared flag that assertPrepared checks.
 */
package hls

import androidx.media3.exoplayer.source.TrackGroupArray

/** One HLS stream; its track groups are known once it is prepared. */
class StreamWrapper(@JvmField val trackGroups: TrackGroupArray) {
    @JvmField
    var prepared = false

    fun assertPrepared() {
        // check throws IllegalStateException for as long as prepared is false.
        check(prepared) { "Stream wrapper is not prepared" }
    }
}
