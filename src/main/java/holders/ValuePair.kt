package holders

/**
 * Two loosely typed values: the close button's icon and position, a built intent and its start
 * bundle, or a capture session and the executor its callbacks run on.
 */
class ValuePair(@JvmField val first: Any?, @JvmField val second: Any?)
