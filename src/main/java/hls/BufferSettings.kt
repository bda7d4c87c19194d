/*
 * Holds three buffering settings: a count, a factor and an enabled flag.
 */
package hls

class BufferSettings(@JvmField val count: Int, @JvmField val factor: Float, @JvmField val enabled: Boolean)
