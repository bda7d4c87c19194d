package common

class TrackGroup(@JvmField val id: String)
