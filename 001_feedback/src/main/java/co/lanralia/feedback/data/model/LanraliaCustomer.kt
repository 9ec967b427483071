/*
 * Holds optional customer identity fields and a map of custom attributes, all defaulting to null.
 */
package co.lanralia.feedback.data.model

data class LanraliaCustomer(
    val name: String? = null,
    val externalId: String? = null,
    val email: String? = null,
    val phoneNumber: String? = null,
    val customAttributes: HashMap<String, Any>? = null
)
