/*
 * Drives custom-tab launching both through the Dart channel and through the intent builder
 * directly. It checks the extras a launch writes, the external-browser path, rejection of
 * out-of-range options, inversion of enabled flags, dp-to-pixel rounding, start and exit
 * animations, and how the target browser package is chosen. build() parses a Dart-style option map
 * the way launch does and asks a LegacyMigration bound to the activity for the intent pair, using
 * an empty session map unless one is passed. browser() registers fake browsers with the package
 * manager.
 */
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.Binder

import app.legacymigration.LegacyMigration

import org.cyvifen.a.b.sjt.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import holders.ValuePair
import sessions.TabSession

@RunWith(RobolectricTestRunner::class)
class CustomTabsTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // setup() runs the activity through its lifecycle, so the channels are ready for
        // callFromDart.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Each call uses a fresh empty session map unless a test passes its own.
     */
    private fun build(options: Map<String, Any?>, sessions: LegacyMigration = LegacyMigration(19)): ValuePair =
        LegacyMigration(activity).createIntent(activity, LegacyMigration.parseCustomTabsParams(options)!!, sessions)

    /**
     * Keeps only the intent and drops the start-options bundle.
     */
    private fun intent(options: Map<String, Any?>) = build(options).first as Intent

    // A browser that serves custom tabs; the default one also handles http links.
    private fun browser(pkg: String, isDefault: Boolean = false) {
        // The package manager is shaped so that browser resolution sees these packages.
        val packageManager = shadowOf(activity.packageManager)
        val service = ComponentName(pkg, "$pkg.TabsService")
        packageManager.addServiceIfNotPresent(service)
        // The CustomTabsService filter is what marks a package as serving custom tabs.
        packageManager.addIntentFilterForService(service, IntentFilter("android.support.customtabs.action.CustomTabsService"))
        // Only the default browser also gets an activity for http VIEW links.
        if (isDefault) {
            val activityName = ComponentName(pkg, "$pkg.Browser")
            packageManager.addActivityIfNotPresent(activityName)
            packageManager.addIntentFilterForActivity(
                activityName,
                IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http") },
            )
        }
    }

    @Test
    fun launchOpensTheUrlInACustomTab() {
        // Numbers arrive as Long, as Dart's codec sends them; the colour fills the light scheme.
        val options = mapOf(
            "colorSchemes" to mapOf("colorScheme" to 1L, "lightParams" to mapOf("toolbarColor" to 0xFF112233L)),
            "shareState" to 2L,
            "showTitle" to true,
            "closeButton" to mapOf("icon" to "android:drawable/ic_delete", "position" to 1L),
            "browser" to mapOf("headers" to mapOf("Referer" to "app"), "sessionPackageName" to "org.example.tabs"),
        )
        // Goes through the real channel, so launch() itself starts the activity.
        val reply = activity.callFromDart("custom_tabs", "launch", mapOf("url" to "https://example.org/", "options" to options))
        // A null error code means the call succeeded.
        assertNull(reply.errorCode)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("https://example.org/", started.dataString)
        // The session package name becomes the intent's target package even though no session is
        // bound for it.
        assertEquals("org.example.tabs", started.`package`)
        // Scheme 1 from colorSchemes is sent as COLOR_SCHEME.
        assertEquals(1, started.getIntExtra("androidx.browser.customtabs.extra.COLOR_SCHEME", -1))
        // shareState 2 is sent unchanged.
        assertEquals(2, started.getIntExtra("androidx.browser.customtabs.extra.SHARE_STATE", -1))
        // shareState 2 also writes the older share-menu extra as false; the read defaults to true
        // so a missing extra would fail.
        assertFalse(started.getBooleanExtra("android.support.customtabs.extra.SHARE_MENU_ITEM", true))
        // showTitle true becomes title visibility 1.
        assertEquals(1, started.getIntExtra("android.support.customtabs.extra.TITLE_VISIBILITY", -1))
        // The icon name resolves to a platform drawable, which arrives as a Bitmap.
        assertNotNull(started.getParcelableExtra<Bitmap>("android.support.customtabs.extra.CLOSE_BUTTON_ICON"))
        // Headers travel as a Bundle under the browser headers extra.
        assertEquals("app", started.getBundleExtra("com.android.browser.headers")!!.getString("Referer"))
    }

    @Test
    fun launchPrefersTheExternalBrowserWhenAsked() {
        // A share state is also given, but it must not reach the plain VIEW intent.
        val options = mapOf("browser" to mapOf("prefersExternalBrowser" to true), "shareState" to 1L)
        activity.callFromDart("custom_tabs", "launch", mapOf("url" to "https://example.org/", "options" to options))
        val started = shadowOf(activity).nextStartedActivity
        // The external browser gets a plain VIEW intent.
        assertEquals(Intent.ACTION_VIEW, started.action)
        // No extras at all: every custom-tab option is skipped.
        assertNull(started.extras)
    }

    @Test
    fun outOfRangeOptionsAreErrors() {
        // shareState 5 fails the whole call.
        val reply = activity.callFromDart("custom_tabs", "launch", mapOf("url" to "https://example.org/", "options" to mapOf("shareState" to 5L)))
        // The failure reaches Dart as error code "error", and no activity is started.
        assertEquals("error", reply.errorCode)
        assertNull(shadowOf(activity).nextStartedActivity)
        // Each map breaks exactly one rule: a scheme, position or enum value one past its range, a
        // negative share state, a size that comes out as zero, or a corner radius above 16.
        val invalid = listOf(
            mapOf("colorSchemes" to mapOf("colorScheme" to 3L)),
            mapOf("shareState" to -1L),
            mapOf("closeButton" to mapOf("position" to 3L)),
            mapOf("partial" to mapOf("initialHeight" to 0.1)),
            mapOf("partial" to mapOf("initialHeight" to 100.0, "activityHeightResizeBehavior" to 3L)),
            mapOf("partial" to mapOf("initialWidth" to 0.1)),
            mapOf("partial" to mapOf("activitySideSheetBreakpoint" to 0.9)),
            mapOf("partial" to mapOf("activitySideSheetPosition" to 3L)),
            mapOf("partial" to mapOf("activitySideSheetDecorationType" to 4L)),
            mapOf("partial" to mapOf("activitySideSheetRoundedCornersPosition" to 3L)),
            mapOf("partial" to mapOf("cornerRadius" to 17L)),
        )
        for (options in invalid) {
            // Each case must fail with IllegalArgumentException and no other exception; the map
            // serves as the failure message.
            assertTrue(options.toString(), runCatching { build(options) }.exceptionOrNull() is IllegalArgumentException)
        }
        // The upper edges, decoration type 3 and radius 16, are accepted.
        val edges = intent(mapOf("partial" to mapOf("activitySideSheetDecorationType" to 3L, "cornerRadius" to 16L)))
        // The radius is sent in dp, without conversion.
        assertEquals(16, edges.getIntExtra("androidx.browser.customtabs.extra.TOOLBAR_CORNER_RADIUS_DP", -1))
    }

    @Test
    fun enabledFlagsAreSentInverted() {
        // Each enabled option maps to an extra that disables the feature, so the boolean is
        // flipped.
        val intent = intent(mapOf("bookmarksButtonEnabled" to true, "downloadButtonEnabled" to false, "partial" to mapOf("backgroundInteractionEnabled" to true)))
        // Bookmarks enabled gives DISABLE_STAR_BUTTON false; the read default is the opposite, so
        // a missing extra would fail.
        assertFalse(intent.getBooleanExtra("org.chromium.chrome.browser.customtabs.EXTRA_DISABLE_STAR_BUTTON", true))
        // Downloads disabled gives DISABLE_DOWNLOAD_BUTTON true.
        assertTrue(intent.getBooleanExtra("org.chromium.chrome.browser.customtabs.EXTRA_DISABLE_DOWNLOAD_BUTTON", false))
        // Background interaction enabled gives DISABLE_BACKGROUND_INTERACTION false.
        assertFalse(intent.getBooleanExtra("androidx.browser.customtabs.extra.DISABLE_BACKGROUND_INTERACTION", true))
    }

    @Test
    fun sizesInDpBecomePixelsRoundedHalfUp() {
        // A density of 2.75 makes the half-up rounding visible.
        activity.resources.displayMetrics.density = 2.75f
        val intent = intent(mapOf("partial" to mapOf("initialHeight" to 101.0, "initialWidth" to 10.0, "activitySideSheetBreakpoint" to 600.9)))
        // 101 dp × 2.75 = 277.75, rounded half up to 278 px.
        assertEquals(278, intent.getIntExtra("androidx.browser.customtabs.extra.INITIAL_ACTIVITY_HEIGHT_PX", -1))
        // With only a height given, the resize behaviour defaults to 0.
        assertEquals(0, intent.getIntExtra("androidx.browser.customtabs.extra.ACTIVITY_HEIGHT_RESIZE_BEHAVIOR", -1))
        // 10 dp × 2.75 = 27.5, which rounds half up to 28 px.
        assertEquals(28, intent.getIntExtra("androidx.browser.customtabs.extra.INITIAL_ACTIVITY_WIDTH_PX", -1))
        // The breakpoint stays in dp and is truncated, so 600.9 gives 600.
        assertEquals(600, intent.getIntExtra("androidx.browser.customtabs.extra.ACTIVITY_SIDE_SHEET_BREAKPOINT_DP", -1))
    }

    @Test
    fun startAnimationsNeedBothResources() {
        // With only the enter animation, no start bundle is made.
        assertNull(build(mapOf("animations" to mapOf("startEnter" to "android:anim/fade_in"))).second)
        val both = build(mapOf("animations" to mapOf("startEnter" to "android:anim/fade_in", "startExit" to "android:anim/fade_out")))
        // Both animation resources give start options.
        assertNotNull(both.second)
        // Identity sharing alone also yields start options, because build creates basic ones.
        assertNotNull(build(mapOf("shareIdentityEnabled" to true)).second)
        val exit = intent(mapOf("animations" to mapOf("endEnter" to "android:anim/fade_in", "endExit" to "android:anim/fade_out")))
        // End animations go into the intent as the exit-animation bundle.
        assertNotNull(exit.getBundleExtra("android.support.customtabs.extra.EXIT_ANIMATION_BUNDLE"))
        // An unknown icon name leaves the close-button icon out altogether.
        assertNull(intent(mapOf("closeButton" to mapOf("icon" to "no_such_icon"))).extras!!.get("android.support.customtabs.extra.CLOSE_BUTTON_ICON"))
    }

    @Test
    fun theSessionPackageWinsThenTheDefaultBrowserWhenPreferred() {
        // One default browser that also handles http links, and one that only serves custom tabs.
        browser("org.default.browser", isDefault = true)
        browser("org.fallback.browser")
        val fallback = listOf("org.fallback.browser")
        // With only a fallback listed, the fallback package is chosen.
        assertEquals("org.fallback.browser", intent(mapOf("browser" to mapOf("fallbackCustomTabs" to fallback))).`package`)
        val preferDefault = mapOf("browser" to mapOf("fallbackCustomTabs" to fallback, "prefersDefaultBrowser" to true))
        // prefersDefaultBrowser picks the default browser over the listed fallback.
        assertEquals("org.default.browser", intent(preferDefault).`package`)
        // Kind 19 is the session map, whose target is a LinkedHashMap from package name to
        // TabSession.
        val sessions = LegacyMigration(19)
        val handle = Binder()
        // The map is filled directly to stand for a session that is already bound.
        @Suppress("UNCHECKED_CAST")
        (sessions.target as LinkedHashMap<Any, Any>)["org.session.browser"] = TabSession(handle)
        // sessionPackageName names the package present in the session map.
        val withSession = build(mapOf("browser" to mapOf("sessionPackageName" to "org.session.browser")), sessions).first as Intent
        // The session package wins over any browser resolution.
        assertEquals("org.session.browser", withSession.`package`)
        // The session's binder handle is carried in the SESSION extra.
        assertEquals(handle, withSession.extras!!.getBinder("android.support.customtabs.extra.SESSION"))
    }
}
