/*
 * Adapts a Handler to Executor by posting each command to the handler's thread.
 */
package compat

import android.os.Handler
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException

/** An Executor that posts to [handler]. */
class HandlerExecutor(private val handler: Handler) : Executor {
    override fun execute(command: Runnable) {
        // post returns false once the looper is quitting; the command is then refused with an
        // exception rather than silently dropped.
        if (!handler.post(command)) {
            throw RejectedExecutionException("$handler is shutting down")
        }
    }
}
