/*
 * Tests one class, LegacyMigration, under Robolectric, built with different arguments plus an int.
 * Given only 17, it judges image formats as a renderer would. Given an HLS period and 5, it
 * gathers its stream wrappers' track groups. Given an audio renderer and 6, it passes sink errors
 * to a listener. Given a segment URI or index data and 7, it answers as a one-segment index and a
 * placeholder DRM session.
 */
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.media3.common.Format
import androidx.media3.common.TrackGroup
import androidx.media3.exoplayer.source.TrackGroupArray

import app.legacymigration.AudioRenderer
import app.legacymigration.LegacyMigration

import chunks.IndexData

import hls.HlsPeriod
import hls.StreamWrapper

import media.EventDispatcher

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

import segments.SegmentUri

import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MediaTest {

    /**
     * Results are media3's format support values: C.FORMAT_HANDLED (4), FORMAT_UNSUPPORTED_SUBTYPE
     * (1) and FORMAT_UNSUPPORTED_TYPE (0).
     */
    private fun support(mimeType: String) =
        LegacyMigration(17).supportsFormat(Format.Builder().setSampleMimeType(mimeType).build())

    @Test
    fun imageFormatsAreSupportedWhereTheSdkDecodesThem() {
        // video/avc is not an image type at all, so it gives 0, while an unknown image subtype
        // gives 1.
        assertEquals(listOf(4, 4, 4, 0), listOf("image/png", "image/heic", "image/avif", "video/avc").map(::support))
        assertEquals(1, support("image/x-unknown"))
        // Lowering SDK_INT to 33 must turn AVIF unsupported while HEIF stays handled. The finally
        // block sets it back to 35 even when an assertion fails, so other tests are not affected.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 33)
        try {
            assertEquals(listOf(1, 4), listOf("image/avif", "image/heif").map(::support))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    /**
     * Records every callback in arrival order, so tests can check both how many arrived and in
     * what order.
     */
    private class Events : HlsPeriod.Callback, EventDispatcher.Listener {
        val seen = ArrayList<Any>()

        override fun onPrepared(period: HlsPeriod) {
            seen.add(period.trackGroups!!)
        }

        override fun onContinueLoadingRequested(period: HlsPeriod) {
            seen.add(period)
        }

        override fun onAudioSinkError(error: Exception) {
            seen.add(error)
        }
    }

    @Test
    fun thePeriodPublishesAllTrackGroupsOnTheLastPrepare() {
        val a = TrackGroup("a", Format.Builder().build())
        val b = TrackGroup("b", Format.Builder().build())
        val c = TrackGroup("c", Format.Builder().build())
        val wrappers = listOf(StreamWrapper(TrackGroupArray(a, b)), StreamWrapper(TrackGroupArray(c)))
        val events = Events()
        val period = HlsPeriod(wrappers, events)
        val callback = LegacyMigration(period, 5)
        wrappers[0].prepared = true
        callback.onPrepared()
        // While one wrapper is unprepared, the period gets no track groups and the callback is not
        // told anything.
        assertNull(period.trackGroups)
        assertEquals(0, events.seen.size)
        wrappers[1].prepared = true
        callback.onPrepared()
        val groups = period.trackGroups!!
        // Groups are concatenated in wrapper order: a and b from the first wrapper, then c.
        assertEquals(listOf(a, b, c), (0 until groups.length).map { groups.get(it) })
        assertEquals(listOf<Any>(groups), events.seen)
        // A loading request from any wrapper is passed on with the period itself.
        callback.onContinueLoadingRequested(wrappers[0])
        assertSame(period, events.seen[1])
    }

    @Test(expected = IllegalStateException::class)
    fun anUnpreparedWrapperFailsThePrepare() {
        val period = HlsPeriod(listOf(StreamWrapper(TrackGroupArray())), Events())
        // The only wrapper was never marked prepared, so onPrepared must throw.
        LegacyMigration(period, 5).onPrepared()
    }

    @Test
    fun audioSinkErrorsReachTheListenerOnTheHandler() {
        val events = Events()
        val error = IllegalStateException("sink")
        LegacyMigration(AudioRenderer(EventDispatcher(Handler(Looper.getMainLooper()), events)), 6).onAudioSinkError(error)
        // The error is posted to the handler, so nothing arrives until the main looper runs.
        assertEquals(0, events.seen.size)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<Any>(error), events.seen)
        // With no handler, the error is dropped: the count stays at 1 after idling.
        LegacyMigration(AudioRenderer(EventDispatcher(null, events)), 6).onAudioSinkError(error)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, events.seen.size)
    }

    @Test
    fun theSingleSegmentIndexAndPlaceholderDrmSessionAnswerAsFixed() {
        val uri = SegmentUri("https://example.org/seg.ts")
        val index = LegacyMigration(uri, 7)
        // Expected: one segment, starting at 0, lasting the whole period of 5000, with every time
        // mapping to segment 0.
        assertEquals(listOf(1L, 1L, 0L, 5_000L, 0L, 0L, 0L), listOf(
            index.segmentCount(5_000), index.availableSegmentCount(5_000, 9), index.timeUs(0),
            index.durationUs(0, 5_000), index.segmentNum(4_999, 5_000), index.firstAvailableSegmentNum(5_000, 9),
            index.firstSegmentNum(),
        ))
        // This is media3's C.TIME_UNSET, meaning no next segment time.
        assertEquals(-9223372036854775807L, index.nextSegmentAvailableTimeUs(5_000, 9))
        assertSame(uri, index.segmentUrl(0))
        assertEquals(true, index.isExplicit())
        val data = IndexData()
        assertSame(data, LegacyMigration(data, 7).indexData())
        assertEquals(UUID(0, 0), index.schemeUuid())
        // 1 is media3's DrmSession.STATE_ERROR.
        assertEquals(1, index.state())
        assertFalse(index.requiresSecureDecoder("video/avc"))
        assertNull(index.cryptoSettings())
    }
}
