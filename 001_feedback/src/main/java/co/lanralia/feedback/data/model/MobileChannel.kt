/*
 * Maps the mobile_channel JSON object nested inside MobileSdk, which carries the channel's id,
 * type, flow id, name, color string and status, with every field nullable.
 */
package co.lanralia.feedback.data.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class MobileChannel(
    @SerializedName("id")
    @Expose
    var id: String? = null,
    @SerializedName("type")
    @Expose
    var type: String? = null,
    @SerializedName("flow_id")
    @Expose
    var flowId: String? = null,
    @SerializedName("name")
    @Expose
    var name: String? = null,
    @SerializedName("primary_color")
    @Expose
    var primaryColor: String? = null,
    @SerializedName("status")
    @Expose
    var status: String? = null
)
