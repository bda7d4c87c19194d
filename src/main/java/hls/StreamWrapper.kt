package hls

import media.TrackGroups

/** One HLS stream; its track groups are known once it is prepared. */
class StreamWrapper(@JvmField val trackGroups: TrackGroups) {
    @JvmField
    var prepared = false

    fun assertPrepared() {
        check(prepared) { "Stream wrapper is not prepared" }
    }
}
