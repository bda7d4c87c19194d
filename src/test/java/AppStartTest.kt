/*
 * Checks how restarting BibleApplication picks the Flutter render backend from the render_backend
 * preferences. A skia choice, or an auto or absent choice on a device that cannot run Impeller,
 * adds --enable-impeller=false to the loader's flags and sets ImpellerSupport.skiaEnabled. An
 * impeller choice leaves the loader uninitialized, and a loader that is already initialized keeps
 * its own flags. vulkan() shapes the device's features and start() stores a choice and reruns
 * onCreate. The last test walks unsupportedReason through its SDK and Vulkan cases.
 */
import android.content.pm.FeatureInfo
import android.content.pm.PackageManager
import android.os.Build

import I.ImpellerSupport

import io.flutter.FlutterInjector
import io.flutter.embedding.engine.loader.FlutterLoader
import io.flutter.embedding.engine.renderer.FlutterRenderer

import org.cyvifen.android.bible_lite.BibleApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private lateinit var app: BibleApplication

    @Before
    fun setUp() {
        // The Robolectric application is the program's own class, so onCreate runs its real start
        // logic.
        app = RuntimeEnvironment.getApplication() as BibleApplication
        // Without this reset the injector would hand back the loader from an earlier test, already
        // initialized, and the choice would be ignored.
        FlutterInjector.reset()
        // Both flags are static and would carry over between tests unless cleared here.
        ImpellerSupport.skiaEnabled = false
        FlutterRenderer.useHuaweiFix = false
    }

    // Vulkan of [version] where [present], else none.
    private fun vulkan(present: Boolean, version: Int = 0x401000) {
        val packageManager = shadowOf(app.packageManager)
        // Clearing first lets one test switch Vulkan on and off between calls.
        packageManager.clearSystemAvailableFeatures()
        if (present) {
            packageManager.addSystemAvailableFeature(
                FeatureInfo().apply { name = PackageManager.FEATURE_VULKAN_HARDWARE_VERSION; this.version = version },
            )
        }
    }

    // Starts the application again with [choice] in render_backend, and gives the loader it used.
    private fun start(choice: String?): FlutterLoader {
        // clear() removes any earlier choice, so a null choice really means that no value is
        // stored.
        val prefs = app.getSharedPreferences("render_backend", 0).edit().clear()
        if (choice != null) prefs.putString("choice", choice)
        prefs.commit()
        // onCreate runs again on the same application object instead of creating a new one.
        app.onCreate()
        // The loader is read after onCreate, from the injector as it now stands.
        return FlutterInjector.instance().flutterLoader()
    }

    @Test
    fun skiaChoiceStartsTheLoaderWithImpellerOff() {
        vulkan(true)
        val loader = start("skia")
        // Skia reaches the engine as the single flag that turns Impeller off.
        assertEquals(listOf("--enable-impeller=false"), loader.engineFlags)
        // The flag records that Skia was forced at start.
        assertTrue(ImpellerSupport.skiaEnabled)
    }

    @Test
    fun impellerChoiceLeavesTheLoaderAlone() {
        vulkan(false)
        // An impeller choice is honoured even without Vulkan: the loader is not started at all.
        assertFalse(start("impeller").initialized())
        assertFalse(ImpellerSupport.skiaEnabled)
    }

    @Test
    fun autoOrNoChoiceAsksImpellerSupport() {
        vulkan(false)
        // With no stored choice and no Vulkan, Impeller is switched off, just as for a skia
        // choice.
        assertEquals(listOf("--enable-impeller=false"), start(null).engineFlags)
        // Reset so the second start gets a fresh loader instead of the one that already carries
        // flags.
        FlutterInjector.reset()
        vulkan(true)
        // An auto choice with Vulkan 1.1 present leaves Impeller on and the loader untouched.
        assertFalse(start("auto").initialized())
    }

    @Test
    fun anInitializedLoaderIsLeftAlone() {
        val loader = FlutterInjector.instance().flutterLoader()
        // Initializing beforehand stands for an engine already running with its own flags.
        loader.startInitialization(app)
        loader.ensureInitializationComplete(app, arrayOf("--trace-startup"))
        start("skia")
        // Once the loader is initialized a skia choice changes nothing: the flags stay as they
        // were and skiaEnabled stays false.
        assertEquals(listOf("--trace-startup"), loader.engineFlags)
        assertFalse(ImpellerSupport.skiaEnabled)
    }

    @Test
    fun huaweiSetsTheRendererFixOnlyOnHuawei() {
        start("impeller")
        // The default manufacturer is not huawei, so the fix stays off.
        assertFalse(FlutterRenderer.useHuaweiFix)
        ShadowBuild.setManufacturer("huawei")
        FlutterInjector.reset()
        // The same choice on a huawei device turns the renderer fix on.
        start("impeller")
        assertTrue(FlutterRenderer.useHuaweiFix)
    }

    @Test
    fun impellerNeedsSdk29AndVulkan() {
        vulkan(true)
        // The default SDK with Vulkan 1.1 passes every check.
        assertNull(ImpellerSupport.unsupportedReason(app))
        vulkan(false)
        // No Vulkan feature gives a reason.
        assertNotNull(ImpellerSupport.unsupportedReason(app))
        vulkan(true, 0x400000)
        // A version below the 1.1 threshold also gives a reason.
        assertNotNull(ImpellerSupport.unsupportedReason(app))
        // Vulkan is restored so only the SDK check can fail next.
        vulkan(true)
        // SDK 28 fails the first check even though Vulkan is fine.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            assertNotNull(ImpellerSupport.unsupportedReason(app))
        } finally {
            // Restored in finally so later tests see SDK 35 even if the assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }
}
