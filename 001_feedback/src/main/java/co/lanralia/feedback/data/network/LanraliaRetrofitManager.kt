/*
 * Builds the Retrofit ApiService for the current API base URL, caches it and rebuilds it when that
 * URL changes. Callers get the one manager through the double-checked getInstance. Before each
 * request they call ensureService, which reads the URL from LanraliaSDK.manager and falls back to
 * the companion URL. lastBaseUrl in the companion remembers which URL the cached service was built
 * for.
 */
package co.lanralia.feedback.data.network

import co.lanralia.feedback.managers.LanraliaSDK

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class LanraliaRetrofitManager private constructor() {

    var service: ApiService? = null

    fun ensureService(): ApiService? {
        // The manager's apiUrl wins; if it is null or empty, the companion URL is used instead.
        val apiUrlRaw = LanraliaSDK.manager?.apiUrl.orEmpty().ifEmpty { URL }
        // With no usable URL, the previous service, possibly null, is returned unchanged.
        if (apiUrlRaw.isBlank()) return service
        // Retrofit's baseUrl rejects a path that does not end in '/', so one is appended, e.g.
        // "v2" becomes "v2/".
        val apiUrl = if (apiUrlRaw.endsWith("/")) apiUrlRaw else "$apiUrlRaw/"
        // A new service is built on the first call and whenever the normalized URL differs from
        // the one last used.
        if (service == null || lastBaseUrl != apiUrl) {
            lastBaseUrl = apiUrl
            service = Retrofit.Builder()
                .client(getOKHttpClient().build())
                .baseUrl(apiUrl)
                .addConverterFactory(GsonConverterFactory.create(getGsonBuilder()))
                .build()
                .create(ApiService::class.java)
        }
        return service
    }


    private fun getOKHttpClient(): OkHttpClient.Builder {
        return OkHttpClient()
            .newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
    }

    private fun getGsonBuilder(): Gson {
        return GsonBuilder()
            .enableComplexMapKeySerialization()
            .serializeNulls()
            .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
            .create()
    }

    companion object {
        @Volatile
        private var lanraliaRetrofitManager: LanraliaRetrofitManager? = null
        /**
         * Shared by every instance and compared in ensureService to detect a base URL change.
         */
        private var lastBaseUrl: String? = null

        var URL: String = ""

        fun getInstance(): LanraliaRetrofitManager {
            return lanraliaRetrofitManager ?: synchronized(this) {
                lanraliaRetrofitManager ?: LanraliaRetrofitManager().also {
                    lanraliaRetrofitManager = it
                }
            }
        }
    }
}
