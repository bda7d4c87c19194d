/*
 * Holds the shared default dynamic-range result: a LegacyMigration of kind 15 whose target is a
 * set holding only STANDARD.
 */
package ranges

import android.hardware.camera2.params.DynamicRangeProfiles

import app.legacymigration.LegacyMigration

object BaseRanges {
    /** The standard dynamic range alone, for cameras that report no profiles. */
    @JvmField
    val DEFAULT = LegacyMigration(setOf(DynamicRangeProfiles.STANDARD), 15)
}
