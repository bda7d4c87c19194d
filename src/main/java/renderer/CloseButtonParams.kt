package renderer

/** Two loosely typed values: the close button's icon and position, or a built intent and its start bundle. */
class CloseButtonParams(@JvmField val first: Any?, @JvmField val second: Any?)
