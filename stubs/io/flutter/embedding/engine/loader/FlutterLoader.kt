// Stand-in for the Flutter engine's loader (the engine is not here): it remembers that it was
// started and initialised, and the engine flags it was given.
package io.flutter.embedding.engine.loader

import android.content.Context

class FlutterLoader {
    private var started = false

    /** The engine flags given at initialisation, or null before it. */
    var engineFlags: List<String>? = null
        private set

    fun initialized(): Boolean {
        return engineFlags != null
    }

    /**
     * Loads nothing and, unlike Flutter, does not throw off the main thread.
     */
    fun startInitialization(context: Context) {
        started = true
    }

    fun ensureInitializationComplete(context: Context, args: Array<String>?) {
        if (initialized()) return
        check(started) { "ensureInitializationComplete must be called after startInitialization" }
        engineFlags = args?.toList() ?: emptyList()
    }
}
