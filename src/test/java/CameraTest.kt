/*
 * Exercises camera helpers through LegacyMigration instances of different kinds. Kind 24 decides
 * whether flash must use torch mode from the torch quirk and the SDK level. Kinds 24 and 2 look up
 * a quirk, kinds 3 and 4 handle a failed opening for a plain and for a synchronized session, and
 * fromCharacteristics picks dynamic ranges. characteristics() builds camera characteristics
 * holding only the keys it is given.
 */
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.params.DynamicRangeProfiles
import android.os.Build

import androidx.camera.camera2.internal.compat.quirk.CaptureSessionOnClosedNotCalledQuirk
import androidx.camera.camera2.internal.compat.quirk.TorchFlashRequiredFor3aUpdateQuirk

import app.legacymigration.LegacyMigration

import capture.SessionController
import capture.SynchronizedSession

import compat.CharacteristicsCompat

import java.io.IOException
import java.util.concurrent.CancellationException

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.util.ReflectionHelpers

import quirks.DeviceQuirkList
import ranges.Api33Ranges
import ranges.BaseRanges
import support.DeferredSurface
import support.QuirkSet

@RunWith(RobolectricTestRunner::class)
class CameraTest {

    /**
     * Keys absent from the pairs read back as null, which is what the no-profile and no-mode cases
     * rely on.
     */
    private fun characteristics(vararg values: Pair<CameraCharacteristics.Key<*>, Any>): CharacteristicsCompat {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        // The keys differ in value type, so each one is cast to Key<Any> in order to store its
        // value.
        @Suppress("UNCHECKED_CAST")
        values.forEach { (key, value) -> shadowOf(characteristics).set(key as CameraCharacteristics.Key<Any>, value) }
        // Wrapped so the code under test reads these like a real camera's characteristics.
        return CharacteristicsCompat(characteristics)
    }

    private fun torchFor(vararg aeModes: Int): Boolean {
        // The quirk is built from a camera that lists only the given AE modes, and it sits alone
        // in the set.
        val quirk = TorchFlashRequiredFor3aUpdateQuirk(characteristics(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES to aeModes))
        return LegacyMigration(QuirkSet(listOf(quirk)), 24).shouldUseFlashModeTorch()
    }

    @Test
    fun torchIsUsedWhereTheQuirkHasNoExternalFlashMode() {
        // Without mode 5, the external-flash mode, torch is used; with mode 5 it is not.
        assertTrue(torchFor(0, 1))
        assertFalse(torchFor(0, 1, 5))
        // An empty quirk set never asks for torch.
        assertFalse(LegacyMigration(QuirkSet(emptyList()), 24).shouldUseFlashModeTorch())
        // On SDK 27 torch is used even when mode 5 is listed.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 27)
        try {
            assertTrue(torchFor(0, 1, 5))
        } finally {
            // Restored in finally so SDK 27 cannot leak into other tests.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun quirkLookupsFindTheirQuirkOrNull() {
        // Built from empty characteristics, since only the quirk's class matters for the lookup.
        val torch = TorchFlashRequiredFor3aUpdateQuirk(characteristics())
        val closed = CaptureSessionOnClosedNotCalledQuirk()
        val quirks = QuirkSet(listOf(torch, closed))
        // Kind 24 finds the torch quirk and kind 2 the closed-session quirk, each the same
        // instance that was put in.
        assertSame(torch, LegacyMigration(quirks, 24).target)
        assertSame(closed, LegacyMigration(quirks, 2).target)
        // Kind 2 gives null when its quirk is missing from the set.
        assertNull(LegacyMigration(QuirkSet(listOf(torch)), 2).target)
        // Built with no quirk set, kind 20 targets null.
        assertNull(LegacyMigration(20).target)
        // The device list is empty, so even this quirk is not reported.
        assertNull(DeviceQuirkList.QUIRKS.get(CaptureSessionOnClosedNotCalledQuirk::class.java))
    }

    @Test
    fun aFailedOpeningFinishesTheCloseOnlyWhileItCanStillFail() {
        // Every state is paired with an ordinary failure and with a cancellation.
        for (state in SessionController.State.values()) {
            for (failure in listOf(IOException("camera gone"), CancellationException())) {
                val session = SessionController()
                session.state = state
                // Kind 3 handles a failed opening for this controller.
                LegacyMigration(session, 3).onFailure(failure)
                // Any failure stops the opener, whatever the state.
                assertTrue(session.opener.stopped)
                // Ordinals 4 to 6 are OPENING, CLOSED and RELEASING; only there, and only for a
                // failure other than cancellation, does the close finish to RELEASED.
                val closes = state.ordinal in 4..6 && failure !is CancellationException
                // The message names the state and the failure, so a wrong pairing is easy to spot.
                assertEquals("$state $failure", if (closes) SessionController.State.RELEASED else state, session.state)
            }
        }
    }

    @Test
    fun aFailedSynchronizedSessionReleasesItselfAndEarlierSessions() {
        val repository = SynchronizedSession.Repository()
        // Each surface starts with one use, held by exactly one session.
        val surfaces = List(3) { DeferredSurface(1) }
        // Sessions join the repository in list order: earlier, failing, later.
        val (earlier, failing, later) = surfaces.map { SynchronizedSession(repository, listOf(it)) }
        // Kind 4 handles the middle session's configure failure.
        LegacyMigration(failing, 4).onFailure(IOException("configure failed"))
        // The surfaces of the failing and the earlier session drop to 0; the later session keeps
        // its use of 1.
        assertEquals(listOf(0, 0, 1), surfaces.map { it.useCount })
        // The failing session lets go of its surface list.
        assertNull(failing.heldSurfaces)
        // Close ends for the failing session and every session created before it, but not for the
        // later one.
        assertEquals(listOf(true, true, false), listOf(earlier, failing, later).map { it.closeTracker.ended })
        // Only the failing session leaves the creating set; the others remain in join order.
        assertEquals(listOf(earlier, later), repository.creatingSessions())
    }

    @Test
    fun dynamicRangesComeFromTheProfilesOrDefault() {
        // Characteristics without the profiles key give the very same default instance.
        assertSame(BaseRanges.DEFAULT, LegacyMigration.fromCharacteristics(characteristics()))
        // The array is read in triples, one triple per profile.
        val profiles = DynamicRangeProfiles(longArrayOf(DynamicRangeProfiles.HLG10, DynamicRangeProfiles.HLG10, 0))
        val ranges = LegacyMigration.fromCharacteristics(characteristics(CameraCharacteristics.REQUEST_AVAILABLE_DYNAMIC_RANGE_PROFILES to profiles))
        // Reported profiles also give kind 15, with a target that wraps the same profiles object.
        assertEquals(15, ranges.kind)
        assertSame(profiles, (ranges.target as Api33Ranges).profiles)
        // The default target holds STANDARD alone.
        assertEquals(setOf(DynamicRangeProfiles.STANDARD), BaseRanges.DEFAULT.target)
    }
}
