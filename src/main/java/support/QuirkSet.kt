/*
 * Looks up quirks by class in a fixed list.
 */
package support

/** The quirks of one device or camera. */
class QuirkSet(private val quirks: List<Any>) {
    /** The quirk of class [type] in the set, or null. */
    fun <T> get(type: Class<T>): T? {
        // Subclasses match too, and the first matching entry wins.
        return quirks.firstOrNull { type.isInstance(it) }?.let { type.cast(it) }
    }
}
