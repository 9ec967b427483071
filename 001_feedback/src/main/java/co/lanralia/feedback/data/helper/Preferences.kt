/*
 * Holds three fixed store names, one each for auth, mobile cache and trigger cache.
 */
package co.lanralia.feedback.data.helper

internal object Preferences {

    const val MOBILE_STORE: String = "LANRALIA_AUTH_STORE"
    const val MOBILE_CACHE: String = "LANRALIA_MOBILE_CACHE"
    const val TRIGGER_CACHE: String = "LANRALIA_TRIGGER_CACHE"

}
