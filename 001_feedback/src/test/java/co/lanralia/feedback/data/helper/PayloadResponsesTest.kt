/*
 * Checks PayloadResponses.base64: null and an empty list give null, and a list of maps, after
 * Base64 decoding as UTF-8 and Gson parsing, equals the input, including the non-ASCII value
 * "İzmir".
 */
package co.lanralia.feedback.data.helper

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PayloadResponsesTest {

    @Test
    fun base64EncodesTheJsonOfThePayload() {
        assertNull(PayloadResponses.base64(null))
        assertNull(PayloadResponses.base64(arrayListOf()))

        val payload = arrayListOf(hashMapOf("order" to "42", "city" to "İzmir"))
        val json = String(Base64.decode(PayloadResponses.base64(payload), Base64.DEFAULT), Charsets.UTF_8)
        val type = object : TypeToken<ArrayList<HashMap<String, String>>>() {}.type
        assertEquals(payload, Gson().fromJson<ArrayList<HashMap<String, String>>>(json, type))
    }
}
