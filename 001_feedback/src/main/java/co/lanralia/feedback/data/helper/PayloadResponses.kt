/*
 * Serializes a list of string maps to JSON with Gson and encodes its UTF-8 bytes as Base64,
 * returning null for a null or empty list.
 */
package co.lanralia.feedback.data.helper

import android.util.Base64
import com.google.gson.Gson
import java.nio.charset.Charset

 object PayloadResponses {

      fun base64(payload: ArrayList<HashMap<String, String>>?): String? {
        if (payload.isNullOrEmpty()) {
            return null
        } else {
            val gson = Gson()
            val originalInput = gson.toJson(payload)
            val data = originalInput.toByteArray(Charset.forName("UTF-8"))
            // Base64.DEFAULT inserts line breaks into longer output.
            return Base64.encodeToString(data, Base64.DEFAULT)
        }

    }

}
