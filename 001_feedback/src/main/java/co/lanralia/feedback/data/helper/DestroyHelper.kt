/*
 * Runs MobileSdk.deleteSdkDetail, then Trigger.deleteTrigger, together as one destroy call.
 */
package co.lanralia.feedback.data.helper

import co.lanralia.feedback.data.model.MobileSdk
import co.lanralia.feedback.data.model.Trigger

object DestroyHelper {

    fun destroy() {
        MobileSdk.deleteSdkDetail()
        Trigger.deleteTrigger()
    }
}
