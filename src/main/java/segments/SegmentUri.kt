/*
 * Wraps a segment's address as a plain string.
 */
package segments

class SegmentUri(@JvmField val uri: String)
