package media

import common.TrackGroup

class TrackGroups(vararg groups: TrackGroup?) {
    private val groups = groups

    @JvmField
    val length = groups.size

    fun get(index: Int): TrackGroup? {
        return groups[index]
    }
}
