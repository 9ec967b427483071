/*
 * Holds the SDK settings that Gson reads from JSON, and keeps one process-wide copy in a companion
 * field backed by a preferences entry. saveSdkDetail writes the object to storage and then makes
 * it the cached copy. getInstance returns the cached copy and loads it from storage on first use.
 * deleteSdkDetail clears both the stored entry and the cached copy.
 */
package co.lanralia.feedback.data.model

import co.lanralia.feedback.data.helper.Preferences
import co.lanralia.feedback.data.manager.LanraliaSharedPrefManager
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class MobileSdk {
    @SerializedName("id")
    @Expose
    var id: String? = null

    @SerializedName("app_id")
    @Expose
    var appId: String? = null

    @SerializedName("access_key")
    @Expose
    var accessKey: String? = null

    @SerializedName("code")
    @Expose
    var code: String? = null

    @SerializedName("display_rate")
    @Expose
    var displayRate: Int? = null

    @SerializedName("mobile_channel")
    @Expose
    var mobileChannel: MobileChannel? = null

    @SerializedName("node_id")
    @Expose
    var nodeId: String? = null

    /**
     * Gson keeps this initializer when the key is absent, so a missing is_full_screen yields true.
     */
    @SerializedName("is_full_screen")
    @Expose
    var isFullScreen: Boolean = true

    @SerializedName("radius")
    @Expose
    var radius: Int? = null

    @SerializedName("display_once")
    @Expose
    var displayOnce: Boolean? = false

    @SerializedName("display_once_delay_period")
    @Expose
    var displayOnceDelayPeriod: Int? = null
        /**
         * Only this class's code may assign it, and Gson sets it by reflection when reading JSON.
         */
        private set

    @SerializedName("close_on_outside_click")
    @Expose
    var closeOnOutsideClick: Boolean = false
        private set

    fun saveSdkDetail() {
        LanraliaSharedPrefManager.instance?.writeObject(Preferences.MOBILE_CACHE, this)
        mobileSdkDetail = this
    }

    companion object {
        private var mobileSdkDetail: MobileSdk? = null
        /**
         * A null result is not remembered, so each call repeats the storage read until something
         * is saved.
         */
        fun getInstance(): MobileSdk? {
            if (mobileSdkDetail == null) {
                mobileSdkDetail = loadSdkDetail()
            }
            return mobileSdkDetail
        }

        private fun loadSdkDetail(): MobileSdk? {
            return LanraliaSharedPrefManager.instance?.readObject(
                Preferences.MOBILE_CACHE,
                MobileSdk::class.java
            )
        }

        fun deleteSdkDetail() {
            LanraliaSharedPrefManager.instance?.remove(Preferences.MOBILE_CACHE)
            mobileSdkDetail = null
        }
    }
}
