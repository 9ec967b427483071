/*
 * Retrofit interface for the SDK's three calls: a GET for SDK detail built from query parameters,
 * and two POSTs with JSON bodies. One POST goes to a fixed trigger path and the other to any URL
 * the caller gives. Each method returns an unexecuted Call that the caller must enqueue or
 * execute.
 */
package co.lanralia.feedback.data.network

import co.lanralia.feedback.data.model.Event
import co.lanralia.feedback.data.model.MobileSdk
import co.lanralia.feedback.data.model.Trigger

import java.util.HashMap

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface ApiService {

    @GET("public/v1/mobile_sdks/code/detail")
    @Headers(value = ["Content-Type: application/json"])
    fun getSdkDetail(@QueryMap data: Map<String, String>): Call<MobileSdk>

    @POST("public/v1/mobile_sdks/code/trigger")
    @Headers(value = ["Content-Type: application/json"])
    fun getTrigger(@Body data: HashMap<String, Any>): Call<Trigger>

    @POST
    @Headers(value = ["Content-Type: application/json"])
    fun getTrack(@Url fullUrl: String, @Body data: HashMap<String, Any>?): Call<Event>

}
