/*
 * Holds a fixed-size array of nullable slots, all null when built.
 */
package capture

/** A fixed number of resource slots. */
class ResourceTable(size: Int) {
    @JvmField
    val slots = arrayOfNulls<Any>(size)
}
