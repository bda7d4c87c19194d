/*
 * Combines four capability flags into one Int by bitwise OR.
 */
package renderer

object Capabilities {
    /** Packs the support flags into one Int; each flag already sits in its own bits. */
    @JvmStatic
    fun create(format: Int, adaptive: Int, tunneling: Int, hardware: Int): Int {
        return format or adaptive or tunneling or hardware
    }
}
