/*
 * Lists two presentation modes with numeric ids; parse maps an id back to its mode, or null when
 * no mode matches.
 */
package co.lanralia.feedback.data.helper

enum class ViewMode(val id: Int = 0) {
    DEFAULT(0),
    BOTTOM_SHEET(1);

    companion object {
        @JvmStatic
        fun parse(id: Int): ViewMode? {
            return values().firstOrNull { it.id == id }
        }
    }
}
