/*
 * Bundles optional text content and styling values for a title, all nullable and defaulting to
 * null.
 */
package co.lanralia.feedback.data.model

data class Title(
    val text: String? = null,
    val textSize: Float? = null,
    val textStyle: Int? = null,
    val textColor: Int? = null,
    val backgroundColor: Int? = null,
    val fontStyle: String? = null
)
