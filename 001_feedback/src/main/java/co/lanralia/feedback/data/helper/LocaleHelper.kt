package co.lanralia.feedback.data.helper

import android.content.Context

object LocaleHelper {

    /**
     * An unknown name gives id 0, so getString throws and null is returned.
     */
    fun Context.getStringByName(name: String): String? {
        try {
            val id: Int = resources.getIdentifier(name, "string", packageName)
            return getString(id)
        }
        catch (e: Exception) {

        }
        return null
    }

}
