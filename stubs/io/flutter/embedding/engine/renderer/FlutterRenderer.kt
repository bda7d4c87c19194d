// Stand-in for the Flutter engine's renderer (the engine is not here): only its Huawei flag, which
// the application sets before the engine starts.
package io.flutter.embedding.engine.renderer

class FlutterRenderer {
    companion object {
        @JvmField
        var useHuaweiFix = false
    }
}
