/*
 * Resolves a resource name to its id within the app's own package.
 */
package lookup

import android.content.Context

class ResourceLookup {
    companion object {
        /** The id of the app's resource [name] of [type]; 0 for a null or unknown name. */
        @JvmStatic
        fun identifier(context: Context, type: String, name: String?): Int {
            if (name == null) return 0
            // getIdentifier also returns 0 when no resource of that name and type exists.
            return context.resources.getIdentifier(name, type, context.packageName)
        }
    }
}
