/*
 * Holds the partial custom-tab options: initial height and width, side-sheet breakpoint, position,
 * decoration and corner rounding, corner radius, and background interaction. Each is null when not
 * given.
 */
package tabs

class SideSheetConfig(
    @JvmField val initialHeight: Double?,
    @JvmField val activityHeightResizeBehavior: Int?,
    @JvmField val initialWidth: Double?,
    @JvmField val activitySideSheetBreakpoint: Double?,
    @JvmField val activitySideSheetMaximizationEnabled: Boolean?,
    @JvmField val activitySideSheetPosition: Int?,
    @JvmField val activitySideSheetDecorationType: Int?,
    @JvmField val activitySideSheetRoundedCornersPosition: Int?,
    @JvmField val cornerRadius: Int?,
    @JvmField val backgroundInteractionEnabled: Boolean?,
)
