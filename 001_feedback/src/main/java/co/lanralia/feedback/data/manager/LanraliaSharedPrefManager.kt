/*
 * Stores typed values and Gson JSON objects in one private SharedPreferences store, reached
 * through a lazily created, cached instance. Objects pass through writeObject and readObject as
 * JSON strings, then through the generic write and read, which pick the SharedPreferences call
 * from the runtime type of the value or default. clear empties the store and then calls
 * DestroyHelper.destroy.
 */
package co.lanralia.feedback.data.manager

import android.content.Context
import android.content.SharedPreferences

import co.lanralia.feedback.data.helper.DestroyHelper
import co.lanralia.feedback.data.helper.LanraliaSharedPrefHelper
import co.lanralia.feedback.data.helper.Preferences
import co.lanralia.feedback.managers.LanraliaSDK

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * Values live in the private "LANRALIA_AUTH_STORE" file. Every method quietly does nothing, and
 * reads return the default, when no context was set before first use.
 */
internal class LanraliaSharedPrefManager private constructor() {
    /**
     * Read once when the instance is built; since the instance is cached, a null here stays null
     * even if a context is set later.
     */
    private val preferences: SharedPreferences? = LanraliaSDK.context?.getSharedPreferences(Preferences.MOBILE_STORE, Context.MODE_PRIVATE)
    private val gson: Gson = GsonBuilder().create()

    private fun <T> write(key: String, data: T) {
        preferences?.let {
            val mEditor = it.edit()
            // Only String, Int, Boolean and Long are stored, and each is committed synchronously;
            // a value of any other type writes nothing.
            when (data) {
                is String -> mEditor.putString(key, data).commit()
                is Int -> mEditor.putInt(key, data).commit()
                is Boolean -> mEditor.putBoolean(key, data).commit()
                is Long -> mEditor.putLong(key, data).commit()
            }
            mEditor.apply()
        }
    }

    /**
     * The type of defaultValue picks the getter, so the stored value must have been written with
     * the same type; any other type returns defaultValue unchanged.
     */
    private fun <T> read(key: String, defaultValue: T): T {
        return (preferences?.let {
            when (defaultValue) {
                is String -> it.getString(key, defaultValue)
                is Int -> it.getInt(key, defaultValue)
                is Boolean -> it.getBoolean(key, defaultValue)
                is Long -> it.getLong(key, defaultValue)
                else -> defaultValue
            }
        } ?: defaultValue) as T
    }

    /**
     * With no key, the class simple name is used, so writeObject(data = Customer()) stores its
     * JSON under "Customer".
     */
    fun writeObject(key: String? = null, data: Any) = write(key ?: data::class.java.simpleName, gson.toJson(data))

    /**
     * A missing key reads as an empty string before Gson parses it.
     */
    fun <T> readObject(key: String? = null, target: Class<T>): T? = gson.fromJson(read(key ?: target.simpleName, ""), target)

    fun remove(key: String) {
        preferences?.let {
            val mEditor = it.edit()
            mEditor.remove(key).commit()
            mEditor.apply()
        }
    }

    fun clear() {
        // Keys starting with either display-once prefix are removed one at a time first, each
        // through remove's own committed edit.
        preferences?.all?.keys?.forEach { key ->
            if (key.startsWith(LanraliaSharedPrefHelper.DISPLAY_ONCE_PREFIX) || key.startsWith(LanraliaSharedPrefHelper.DISPLAY_ONCE_DELAY_PERIOD_PREFIX)) {
                remove(key)
            }
        }
        // Every remaining key is then dropped, written in the background by apply.
        preferences?.let {
            val mEditor = it.edit()
            mEditor.clear()
            mEditor.apply()
        }
        DestroyHelper.destroy()
    }

    companion object {
        private var lanraliaSharedPrefManager: LanraliaSharedPrefManager? = null
        val instance: LanraliaSharedPrefManager?
            get() {
                // A constructor exception leaves the field null, so the next access tries again
                // and callers must handle a null instance.
                if (lanraliaSharedPrefManager == null) {
                    try {
                        lanraliaSharedPrefManager = LanraliaSharedPrefManager()
                    } catch (ex: Exception) {
                        lanraliaSharedPrefManager = null
                    }
                }
                return lanraliaSharedPrefManager
            }
    }
}
