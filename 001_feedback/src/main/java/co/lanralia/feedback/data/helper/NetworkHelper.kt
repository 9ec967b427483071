/*
 * Reports whether the device currently has a network with internet access, using network
 * capabilities on API 23 and later and the older connection info below that.
 */
package co.lanralia.feedback.data.helper

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

object NetworkHelper {

    fun isConnect(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return if (Build.VERSION.SDK_INT >= 23) {
            cm.activeNetwork?.let {
                val cap = cm.getNetworkCapabilities(it)
                // A network with no capabilities or without the internet capability counts as
                // disconnected.
                cap?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
            } ?: false
        } else {
            val activeNetwork = cm.activeNetworkInfo
            activeNetwork != null && activeNetwork.isConnected
        }
    }
}
