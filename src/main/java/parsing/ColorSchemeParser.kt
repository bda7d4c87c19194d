/*
 * Builds ColorParams from a Dart map, narrowing each Long colour to Int; a null map gives null.
 */
package parsing

import params.ColorParams

object ColorSchemeParser {
    /** Colours arrive as Long from the Dart codec. */
    @JvmStatic
    fun parse(map: Map<*, *>?): ColorParams? {
        if (map == null) return null
        // toInt keeps the low 32 bits, so 0xFF112233L becomes the Int with those same bits. A
        // colour of any other type throws ClassCastException.
        return ColorParams(
            (map["toolbarColor"] as Long?)?.toInt(),
            (map["navigationBarColor"] as Long?)?.toInt(),
            (map["navigationBarDividerColor"] as Long?)?.toInt(),
        )
    }
}
