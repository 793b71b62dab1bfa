/*
 * Converts a participant's JSON connection data into nested maps and lists of plain values for a
 * Flutter channel, optionally adding a top-level connectionId; toValue recurses through objects
 * and arrays.
 */
package plugin

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// A participant's connection data (the user JSON) as what Flutter's codec carries to Dart
object JsonParser {
  fun parseUserData(data: String): Map<String, Any?>? {
    // Text that isn't a JSON object gives null instead of an exception.
    return try { toMap(JSONObject(data)) } catch (e: JSONException) { null }
  }

  fun parseUserWithId(data: String, id: String): Map<String, Any?>? {
    return parseUserData(data)?.plus("connectionId" to id)
  }

  fun parseUserJsonWithId(json: JSONObject, id: String): Map<String, Any?> {
    return toMap(json) + ("connectionId" to id)
  }

  private fun toMap(json: JSONObject): Map<String, Any?> = json.keys().asSequence().associateWith { toValue(json.get(it)) }

  private fun toValue(value: Any?): Any? = when (value) {
    // JSONObject.NULL becomes Kotlin null, so "photo":null arrives in Dart as a null map value.
    JSONObject.NULL -> null
    is JSONObject -> toMap(value)
    is JSONArray -> (0 until value.length()).map { toValue(value.get(it)) }
    else -> value
  }
}
