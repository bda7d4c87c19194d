/*
 * Replays a recorded session against the app: it copies the older app's files into place, restarts
 * the application, then sends each listed call to a fresh MainActivity and prints the answers. The
 * order matters. The preferences cache and the Flutter injector must be cleared before
 * Application.onCreate runs again, so that the start reads the copied files and builds a new
 * loader. Each call then prints its reply as JSON, followed by any activity it started.
 */
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.SparseArray

import I.ImpellerSupport

import io.flutter.FlutterInjector

import java.io.File

import org.cyvifen.a.b.sjt.MainActivity
import org.cyvifen.android.bible_lite.BibleApplication
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The example that starts the program: `mvn -q test -Dtest=RunApp -Dapp.input=DIR`.
 * DIR/external, DIR/files and DIR/shared_prefs are laid where the older app left its data, then
 * each line of DIR/calls.txt (`CHANNEL METHOD {json arguments}`) is delivered as a Dart call.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {

    @Test
    fun run() {
        val input = File(System.getProperty("app.input") ?: error("give -Dapp.input=DIR"))
        val app = RuntimeEnvironment.getApplication() as BibleApplication
        File(input, "external").copyIfThere(app.getExternalFilesDir(null)!!)
        File(input, "files").copyIfThere(app.filesDir)
        File(input, "shared_prefs").copyIfThere(File(app.dataDir, "shared_prefs"))
        // Prefs read at the first start are cached; drop them so the laid files are read.
        val cache = Class.forName("android.app.ContextImpl").getDeclaredField("sSharedPrefsCache")
        // Nulling works because ContextImpl builds a new cache when it finds none.
        cache.isAccessible = true
        cache.set(null, null)

        // Robolectric already ran onCreate when it built the application, and that left a loader.
        // Resetting lets this second, manual onCreate start with a fresh one.
        FlutterInjector.reset()
        app.onCreate()
        val loader = FlutterInjector.instance().flutterLoader()
        // The stub loader counts as initialised only once ensureInitializationComplete has stored
        // flags.
        if (loader.initialized()) {
            println("engine flags: ${loader.engineFlags} (skia=${ImpellerSupport.skiaEnabled})")
        } else {
            println("engine flags: none, loader left to initialise with Impeller")
        }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val calls = File(input, "calls.txt")
        if (!calls.exists()) return
        for (line in calls.readLines().filter { it.isNotBlank() }) {
            // A limit of 3 keeps JSON arguments that contain spaces whole. A line with fewer than
            // two words fails at parts[1].
            val parts = line.trim().split(" ", limit = 3)
            // nextValue accepts any JSON value, so arguments may be a map, a list or a scalar.
            val arguments = if (parts.size > 2) fromJson(JSONTokener(parts[2]).nextValue()) else null
            val reply = activity.callFromDart(parts[0], parts[1], arguments)
            when {
                reply.notImplemented -> println("${parts[1]} !! not implemented")
                reply.errorCode != null -> println("${parts[1]} !! ${reply.errorCode}: ${reply.errorMessage}")
                else -> println("${parts[1]} => ${toJson(reply.value)}")
            }
            // nextStartedActivity removes the intent it returns, so each started activity is
            // printed only once.
            shadowOf(activity).nextStartedActivity?.let { println("  started: ${describe(it)}") }
        }
    }

    private fun File.copyIfThere(target: File) {
        if (isDirectory) copyRecursively(target, overwrite = true)
    }

    // As the Dart codec hands them over: whole numbers as Long.
    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        is Int -> value.toLong()
        JSONObject.NULL -> null
        else -> value
    }

    /**
     * A String is quoted directly because JSONObject.wrap returns it unquoted. The replace undoes
     * org.json's escaped slashes, so URLs print as written.
     */
    private fun toJson(value: Any?): String =
        (if (value is String) JSONObject.quote(value) else JSONObject.wrap(value).toString()).replace("\\/", "/")

    private fun describe(intent: Intent): String = JSONObject()
        .put("action", intent.action)
        .put("data", intent.dataString ?: JSONObject.NULL)
        .put("package", intent.`package` ?: JSONObject.NULL)
        .put("extras", describeValue(intent.extras))
        .toString().replace("\\/", "/")

    /**
     * Bundle keys are sorted so the printed extras keep one order from run to run. Nested bundles
     * and sparse arrays become nested objects.
     */
    private fun describeValue(value: Any?): Any? = when (value) {
        is Bundle -> JSONObject().also { out -> value.keySet().sorted().forEach { out.put(it, describeValue(value.get(it))) } }
        is SparseArray<*> -> JSONObject().also { out -> (0 until value.size()).forEach { out.put(value.keyAt(it).toString(), describeValue(value.valueAt(it))) } }
        is Bitmap -> "Bitmap ${value.width}x${value.height}"
        null -> JSONObject.NULL
        else -> JSONObject.wrap(value)
    }
}
