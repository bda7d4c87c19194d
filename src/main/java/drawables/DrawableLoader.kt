/*
 * Loads a drawable by resource id from the context, styled by that context's theme.
 */
package drawables

import android.content.Context
import android.graphics.drawable.Drawable

object DrawableLoader {
    @JvmStatic
    fun getDrawable(context: Context, id: Int): Drawable? {
        return context.getDrawable(id)
    }
}
