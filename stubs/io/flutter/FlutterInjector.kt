// Stand-in for the Flutter engine's injector (the engine is not here): it holds one FlutterLoader,
// and can be reset so that the application can be started again.
package io.flutter

import io.flutter.embedding.engine.loader.FlutterLoader

class FlutterInjector private constructor(private val loader: FlutterLoader) {

    fun flutterLoader(): FlutterLoader {
        return loader
    }

    companion object {
        private var instance: FlutterInjector? = null

        @JvmStatic
        fun instance(): FlutterInjector {
            // Flutter also offers setInstance; here only this default loader exists.
            return instance ?: FlutterInjector(FlutterLoader()).also { instance = it }
        }

        /** Drops the injector, and so its loader, as Flutter's own reset does. */
        @JvmStatic
        fun reset() {
            instance = null
        }
    }
}
