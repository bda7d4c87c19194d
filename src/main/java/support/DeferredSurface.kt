/*
 * Counts how many sessions use a surface and refuses to count below zero.
 */
package support

/** A surface shared by sessions; each session that holds it counts one use. */
class DeferredSurface(@JvmField var useCount: Int) {
    fun decrementUseCount() {
        // Throwing at zero keeps the count from going negative when releases outnumber uses.
        if (useCount == 0) throw IllegalStateException("Decrementing use count occurs more times than incrementing")
        useCount--
    }
}
