/*
 * Handles the SDK detail response on its own, without a trigger request: a 200 saves the detail
 * and raises INIT_SUCCESS, while any other status or a transport failure raises INIT_FAILED.
 */
package co.lanralia.feedback.data.helper

import co.lanralia.feedback.data.model.MobileSdk
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class MobileSdkDetailCallback: Callback<MobileSdk> {

    override fun onResponse(call: Call<MobileSdk>, response: Response<MobileSdk>) {
        // A 204 counts as a failure here, since only exactly 200 passes.
        if (response.code() == 200) {
            LoggerHelper.log("LanraliaSDKHelper", "SDK Detail Fetch Successful")
            response.body()?.saveSdkDetail()
            LanraliaSDKHelper.triggerEvent(LanraliaActions.INIT_SUCCESS)
        } else {
            LoggerHelper.log("LanraliaSDKHelper", "SDK Detail Fetch Failed. Response Code: $response")
            LanraliaSDKHelper.triggerEvent(LanraliaActions.INIT_FAILED)
        }
    }

    override fun onFailure(call: Call<MobileSdk>, t: Throwable) {
        LoggerHelper.log("LanraliaSDKHelper", "SDK Detail Fetch Failed: ${t.message}")
        LanraliaSDKHelper.triggerEvent(LanraliaActions.INIT_FAILED)
    }
}
