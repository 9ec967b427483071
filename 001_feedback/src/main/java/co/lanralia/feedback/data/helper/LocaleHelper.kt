/*
 * Looks up a string resource by its name in the app's own package, returning null when no such
 * string exists or the lookup throws.
 */
package co.lanralia.feedback.data.helper

import android.content.Context

object LocaleHelper {

    fun getStringByName(context: Context, name: String): String? {
        try {
            val id: Int = context.resources.getIdentifier(name, "string", context.packageName)
            return context.getString(id)
        }
        catch (e: Exception) {

        }
        return null
    }

}
