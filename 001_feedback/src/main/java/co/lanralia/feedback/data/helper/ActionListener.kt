package co.lanralia.feedback.data.helper

/**
 * Implemented by the host app and handed in through LanraliaSDKManager.Builder.setCloseStatusCallback;
 * it hears each LanraliaActions value that the SDK reports.
 */
interface ActionListener {
    fun action(action: LanraliaActions)
}
