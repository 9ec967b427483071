/*
 * Gson fills these nullable fields from a widget event's snake_case JSON keys, so any absent key
 * stays null.
 */
package co.lanralia.feedback.data.model

import com.google.gson.annotations.SerializedName

data class WidgetEvent(
    @SerializedName("type")
    val type: String?,
    @SerializedName("channel_id")
    val channelId: String?,
    @SerializedName("channel_name")
    val channelName: String?,
    @SerializedName("has_chat")
    val hasChat: Boolean?,
)
