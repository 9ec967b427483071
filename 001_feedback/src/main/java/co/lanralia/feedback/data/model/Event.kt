/*
 * Holds an action, flowId and payload for Gson, with the customer carried as a string rather than
 * a Customer object.
 */
package co.lanralia.feedback.data.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Event(
    @Expose
    @SerializedName("action")
    var action: String? = null,

    @Expose
    @SerializedName("flowId")
    var flowId: String? = null,

    @Expose
    @SerializedName("payload")
    var payload: String? = null,

    @Expose
    @SerializedName("customer")
    var customer: String? = null
)
