package ir.lannerel.manager

import org.json.JSONArray
import org.json.JSONObject

/**
 * Throws JSONException if any element is not an object.
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map(::getJSONObject)

// null is put as JSONObject.NULL, so that it is sent.
fun obj(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply { pairs.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) } }
