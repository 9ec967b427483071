/*
 * Describes a trigger parsed from JSON, with its flow, customer, payload, display rate and
 * widget-hiding options, and caches one instance in memory backed by a preferences entry.
 * saveTrigger persists the object and then sets the memory copy, even when the preferences manager
 * is null. getInstance loads from storage only while the memory copy is null. deleteTrigger
 * removes both the stored entry and the memory copy.
 */
package co.lanralia.feedback.data.model

import co.lanralia.feedback.data.helper.Preferences
import co.lanralia.feedback.data.manager.LanraliaSharedPrefManager
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Trigger {
    @SerializedName("flow_id")
    @Expose
    var flowId: String? = null

    @SerializedName("customer_id")
    @Expose
    var customerId: String? = null

    @SerializedName("payload")
    @Expose
    var payload: String? = null

    @SerializedName("display_rate")
    @Expose
    var displayRate: Int? = null


    @SerializedName("hide_widget")
    @Expose
    var hideWidget: Boolean = false

    @SerializedName("hide_widget_type")
    @Expose
    var hideWidgetType: List<String>? = null


    fun saveTrigger() {
        LanraliaSharedPrefManager.instance
            ?.writeObject(Preferences.TRIGGER_CACHE, this)
        trigger = this
    }

    companion object {
        private var trigger: Trigger? = null
        fun getInstance(): Trigger? {
            if (trigger == null) {
                trigger = loadTrigger()
            }
            return trigger
        }

        private fun loadTrigger(): Trigger? {
            return LanraliaSharedPrefManager.instance
                ?.readObject(Preferences.TRIGGER_CACHE, Trigger::class.java)
        }

        fun deleteTrigger() {
            LanraliaSharedPrefManager.instance
                ?.remove(Preferences.TRIGGER_CACHE)
            trigger = null
        }
    }
}
