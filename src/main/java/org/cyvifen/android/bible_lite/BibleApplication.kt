/*
 * Chooses the Flutter rendering backend at app startup, only in the main process and before the
 * engine is initialized. A stored preference picks Skia or Impeller. On "auto", Skia is used
 * whenever ImpellerSupport gives a non-null reason. Skia is forced by fully initializing
 * FlutterLoader with Impeller disabled.
 */
package org.cyvifen.android.bible_lite

import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log

import I.ImpellerSupport

import io.flutter.FlutterInjector
import io.flutter.embedding.engine.renderer.FlutterRenderer

import java.io.File

class BibleApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        // 只在主进程执行（取不到进程名时也按主进程处理）。
        val processName = currentProcessName()
        // A null or empty name counts as the main process. Any other name that differs from the
        // package name, such as a separate service process, returns early.
        if (!processName.isNullOrEmpty() && processName != packageName) return

        val context = applicationContext

        // 华为设备：在引擎初始化前写标志。
        if (Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true)) {
            FlutterRenderer.useHuaweiFix = true
        }

        val loader = FlutterInjector.instance().flutterLoader()
        // Engine flags only apply during initialization, so an already initialized loader keeps
        // whatever backend it has.
        if (loader.initialized()) {
            // 引擎已初始化：不做任何改动
            Log.w("RenderBackend", "apply skipped: FlutterLoader already initialized, stays Impeller")
            return
        }

        val prefs = context.getSharedPreferences("render_backend", Context.MODE_PRIVATE)
        // A missing preference reads as "auto", and unrecognised values also fall through to the
        // auto check.
        val choice = prefs.getString("choice", "auto")
        val useSkia = when (choice) {
            "skia" -> true
            "impeller" -> false
            else -> ImpellerSupport.unsupportedReason(context) != null
        }
        Log.i("RenderBackend", "apply choice=$choice skia=$useSkia")

        if (useSkia) {
            loader.startInitialization(context)
            // Initialization is completed here with the Impeller flag off, so the engine is set up
            // on Skia.
            loader.ensureInitializationComplete(context, arrayOf("--enable-impeller=false"))
            ImpellerSupport.skiaEnabled = true
        }
    }

    /**
     * 获取当前进程名。
     *
     * API 28+ 用官方 API [Application.getProcessName]；
     * 更低版本读 /proc/self/cmdline，读取失败时返回 null。
     */
    private fun currentProcessName(): String? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            runCatching {
                // cmdline holds NUL-separated arguments, and the first of these is the process
                // name.
                File("/proc/self/cmdline").readText().substringBefore('\u0000').trim()
            }.getOrNull()
        }
    }
}
