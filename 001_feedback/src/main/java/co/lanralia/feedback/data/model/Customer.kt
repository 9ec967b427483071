/*
 * Holds customer details that Gson maps to snake_case JSON names; custom_attrs holds free-form
 * extra attributes.
 */
package co.lanralia.feedback.data.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * All fields are nullable and default to null, so an empty Customer() can be built.
 */
data class Customer(
    @Expose
    @SerializedName("name")
    var name: String? = null,

    @Expose
    @SerializedName("external_id")
    var externalId: String? = null,

    @Expose
    @SerializedName("node_id")
    var nodeId: String? = null,

    @Expose
    @SerializedName("email")
    var email: String? = null,

    @Expose
    @SerializedName("phone_number")
    var phoneNumber: String? = null,

    @Expose
    @SerializedName("custom_attrs")
    var customAttrs: HashMap<String, Any>? = null
)
