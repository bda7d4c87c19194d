/*
 * Holds every option parsed from a custom-tabs launch request. Nullable fields are options a
 * request may leave out. Colour schemes and animations arrive as ParamGroups, and the close button
 * as a ValuePair of icon and position.
 */
package tabs

import browser.BrowserParams
import holders.ParamGroup
import holders.ValuePair

class CustomTabsConfig(
    @JvmField val colorSchemes: ParamGroup,
    @JvmField val urlBarHidingEnabled: Boolean?,
    @JvmField val shareState: Int?,
    @JvmField val showTitle: Boolean?,
    @JvmField val instantAppsEnabled: Boolean?,
    @JvmField val bookmarksButtonEnabled: Boolean?,
    @JvmField val downloadButtonEnabled: Boolean?,
    @JvmField val shareIdentityEnabled: Boolean?,
    @JvmField val closeButtonParams: ValuePair,
    @JvmField val animationParams: ParamGroup,
    @JvmField val browserParams: BrowserParams,
    @JvmField val sideSheetParams: SideSheetConfig,
)
