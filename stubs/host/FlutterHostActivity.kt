// Stand-in for the Flutter engine's host activity and method channels (the engine is not here):
// handlers registered on named channels, and the one call that plays the Dart side. No codec:
// arguments arrive as the Dart codec hands them over (maps, lists, String, Boolean, Double, Long).
package host

import android.app.Activity
import android.os.Bundle

open class FlutterHostActivity : Activity() {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureChannels()
    }

    /** Where the app registers its channels, once the engine is up. */
    open fun configureChannels() {}

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Plays the Dart side: delivers [method] with [arguments] on [channel] and gives back the answer. */
    fun callFromDart(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = handlers[channel]
        if (handler == null) {
            reply.notImplemented()
            return reply
        }
        try {
            // The reply is handed back as soon as the handler returns. Flutter lets a handler
            // answer later, but here a later answer only changes the returned object.
            handler.onMethodCall(MethodCall(method, arguments), reply)
        } catch (e: RuntimeException) {
            // As Flutter's own channel does, an exception thrown by a handler reaches Dart as an error.
            reply.error("error", e.message, null)
        }
        return reply
    }
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? {
        return (arguments as Map<*, *>?)?.get(key) as T?
    }
}

class MethodChannel(private val host: FlutterHostActivity, @JvmField val name: String) {
    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        host.setHandler(name, handler)
    }
}

/** The answer the Dart side gets: a value, an error, or not implemented. */
class Reply : MethodChannel.Result {
    var value: Any? = null
        private set
    var errorCode: String? = null
        private set
    var errorMessage: String? = null
        private set
    var notImplemented = false
        private set

    /**
     * A second answer overwrites the first here; Flutter throws IllegalStateException on a second
     * reply.
     */
    override fun success(result: Any?) {
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
        this.errorMessage = errorMessage
    }

    override fun notImplemented() {
        notImplemented = true
    }
}
