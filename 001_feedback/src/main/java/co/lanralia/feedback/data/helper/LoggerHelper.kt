/*
 * Writes debug log lines under one fixed tag, only when the SDK manager exists and has debug
 * enabled.
 */
package co.lanralia.feedback.data.helper

import android.util.Log
import co.lanralia.feedback.managers.LanraliaSDK

object LoggerHelper {

    fun log(tag: String, message: String) {

        if (LanraliaSDK.manager?.isDebug == true) {
            Log.d("LANRALIA_SDK","$tag: $message")
        }

    }
}
