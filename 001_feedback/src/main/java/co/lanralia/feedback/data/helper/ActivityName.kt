package co.lanralia.feedback.data.helper

/**
 * Process-wide holder for a LanraliaActions value; null until one is set.
 */
internal object ActivityName {
    var action: LanraliaActions? = null
}
