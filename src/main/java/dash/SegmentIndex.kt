/*
 * Declares how the segments of a period are numbered, timed and addressed. Its live-availability
 * queries take the current Unix time, and every time value is in microseconds.
 */
package dash

import segments.SegmentUri

/** Where the segments of a period lie in time, and their addresses. */
interface SegmentIndex {
    fun segmentCount(periodDurationUs: Long): Long

    fun availableSegmentCount(periodDurationUs: Long, nowUnixTimeUs: Long): Long

    fun timeUs(segmentNum: Long): Long

    fun durationUs(segmentNum: Long, periodDurationUs: Long): Long

    fun segmentNum(timeUs: Long, periodDurationUs: Long): Long

    fun nextSegmentAvailableTimeUs(periodDurationUs: Long, nowUnixTimeUs: Long): Long

    fun segmentUrl(segmentNum: Long): SegmentUri

    fun firstAvailableSegmentNum(periodDurationUs: Long, nowUnixTimeUs: Long): Long

    fun isExplicit(): Boolean

    fun firstSegmentNum(): Long
}
